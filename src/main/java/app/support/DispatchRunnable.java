/*
 * Packs a deferred action into a Runnable: the constructor captures two objects and an integer id,
 * and run() switches on the id to cast them and carry out one of many unrelated tasks. These
 * include back-press observer registration, fragment state changes, player snapshot updates, media
 * source preparation, analytics events, delayed startup work and thread setup. Instances share no
 * state; each one touches only its own two objects and what they reference. Case 27 hands off to a
 * private helper that fills a lazily built value set under that set's lock.
 */
package app.support;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.activity.OnBackPressedDispatcher;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.SpecialEffectsController;
import androidx.profileinstaller.ProfileInstallerInitializer;

import com.braze.brazeplugin.BrazePlugin;
import com.braze.ui.inappmessage.DefaultInAppMessageViewWrapper;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService;

import player.CompositeTimeline;
import player.PlaybackSnapshot;
import player.PlayerInternal;
import player.QueuedMessage;
import player.SnapshotUpdate;

import kotlin.jvm.functions.Function1;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import source.ProgressiveSource;

import media.MediaTimeline;
import media.PeriodDetails;
import media.SizeInfo;

import handler.HandlerFactory;

/**
 * Runs one of many deferred actions, chosen by id, on the two captured objects. Each case
 * casts target and payload to the types that action expects.
 */
public final class DispatchRunnable implements Runnable {

    /**
     * Selects the case in run(). Ids 3, 4 and 15, and any other value without its own case, fall
     * through to the default branch, which expects a thread configuration and a Runnable.
     */
    public final int id;
    /**
     * Second constructor argument. Each case casts it to the type it needs, so pairing an id with
     * the wrong payload fails with a ClassCastException only when run() executes.
     */
    public final Object payload;
    /**
     * First constructor argument, usually the object acted on. Case 21 reverses this: target holds
     * the bitmap and payload holds the ImageView.
     */
    public final Object target;

    /**
     * primary is stored as target and secondary as payload, so callers pass the acted-on object
     * first.
     */
    public DispatchRunnable(Object primary, Object secondary, int id) {
        this.id = id;
        this.target = primary;
        this.payload = secondary;
    }

    /**
     * Used by case 27. The set's monitor is held across both the null check on values and the add,
     * so another thread cannot fill values in between. When values already exist, provider.get()
     * runs inside that lock, and its result, not the provider, is stored.
     */
    private final void addResult() {
        deferred.LazyValueSet valueSet = (deferred.LazyValueSet) this.target;
        inject.InstanceProvider provider = (inject.InstanceProvider) this.payload;
        Object value = provider;
        synchronized (valueSet) {
            Set destination;
            // Until the values exist, the provider itself is queued.
            if (valueSet.values == null) {
                destination = valueSet.pending;
            } else {
                destination = valueSet.values;
                value = provider.get();
            }
            destination.add(value);
        }
    }

    /**
     * Every case returns or throws, so at most one action runs per call. The three locals below
     * are read only by cases 7 and 14.
     */
    @Override
    public final void run() {
        // flag stays false unless a case proves a discontinuity or a live source. discontinuityUs
        // keeps this sentinel when no position is computed, and dataType is the data type for a
        // live source.
        boolean flag = false;
        long discontinuityUs = -9223372036854775807L;
        int dataType = 7;
        // Each case runs one deferred action on the two captured values.
        switch (this.id) {
            case 0:
                BackInvokerHost host = (BackInvokerHost) this.target;
                OnBackPressedDispatcher dispatcher = (OnBackPressedDispatcher) this.payload;
                checks.NullChecks.checkParameterNotNull("this$0", host);
                checks.NullChecks.checkParameterNotNull("$dispatcher", dispatcher);
                BackInvokerHost._access$addObserverForBackInvoker(host, dispatcher);
                return;
            case 1:
                ((font.TypefaceCallback) this.target).onTypefaceLoaded((Typeface) this.payload);
                return;
            // Applies the operation's final state to the fragment's view. requireView() throws
            // IllegalStateException if the fragment has no view yet.
            case 2:
                androidx.fragment.app.DefaultSpecialEffectsController effectsController = (androidx.fragment.app.DefaultSpecialEffectsController) this.target;
                SpecialEffectsController.Operation operation = (SpecialEffectsController.Operation) this.payload;
                checks.NullChecks.checkParameterNotNull("this$0", effectsController);
                checks.NullChecks.checkParameterNotNull("$operation", operation);
                operation.getFinalState().applyState(operation.getFragment().requireView());
                return;
            // Logs the violation with the fragment name taken from target, then rethrows it, so
            // this runnable ends by throwing on whatever thread runs it.
            case 5:
                String fragmentName = (String) this.target;
                androidx.fragment.app.strictmode.Violation violation = (androidx.fragment.app.strictmode.Violation) this.payload;
                checks.NullChecks.checkParameterNotNull("$violation", violation);
                Log.e("FragmentStrictMode", "Policy violation with PENALTY_DEATH in " + fragmentName, violation);
                throw violation;
            case 6:
                common.ValueHolder holder = (common.ValueHolder) this.target;
                ((callback.ValueConsumer) this.payload).accept(holder.getValue());
                return;
            // Applies a snapshot only once every outstanding acknowledgement is counted. With
            // pendingAcks 3 and update.acks 2, remaining is 1: the count is stored and nothing
            // else happens. A later update with acks 1 brings it to 0 and is applied. A
            // discontinuity flagged by any of these updates is kept on core until then.
            case 7:
                player.PlayerCore core = (player.PlayerCore) this.target;
                SnapshotUpdate update = (SnapshotUpdate) this.payload;
                int remaining = core.pendingAcks - update.acks;
                core.pendingAcks = remaining;
                if (update.hasDiscontinuity) {
                    core.discontinuityReason = update.reason;
                    core.hasPendingDiscontinuity = true;
                }
                if (remaining == 0) {
                    MediaTimeline timeline = update.snapshot.timeline;
                    if (!core.snapshot.timeline.isEmpty() && timeline.isEmpty()) {
                        core.maskingIndex = -1;
                        core.maskingPositionMs = 0L;
                    }
                    // A non-empty timeline is cast to CompositeTimeline, whose child count must
                    // equal the number of source entries. Each entry receives the child timeline
                    // at its own index.
                    if (!timeline.isEmpty()) {
                        List timelines = Arrays.asList(((CompositeTimeline) timeline).timelines);
                        checks.Checks.checkState(timelines.size() == core.sourceEntries.size());
                        for (int index = 0; index < timelines.size(); index++) {
                            core.sourceEntries.get(index).timeline = (MediaTimeline) timelines.get(index);
                        }
                    }
                    // A discontinuity is reported only when one is pending and either the period
                    // key changed or the requested position differs from the current position.
                    if (core.hasPendingDiscontinuity) {
                        if (!update.snapshot.periodKey.equals(core.snapshot.periodKey) || update.snapshot.requestedPositionUs != core.snapshot.positionUs) {
                            flag = true;
                        }
                        if (flag) {
                            // For content periods, the position is shifted by the period's offset.
                            // For example, requestedPositionUs 2_000_000 with offsetUs 500_000
                            // gives 2_500_000. Ads and empty timelines use the requested position
                            // as it is.
                            if (!timeline.isEmpty() && !update.snapshot.periodKey.isAd()) {
                                PlaybackSnapshot snapshot = update.snapshot;
                                PeriodDetails period = core.period;
                                timeline.fillPeriod(snapshot.periodKey.uid, period);
                                discontinuityUs = snapshot.requestedPositionUs + period.offsetUs;
                            } else {
                                discontinuityUs = update.snapshot.requestedPositionUs;
                            }
                        }
                    }
                    // Cleared here, so one pending discontinuity is reported with at most one
                    // applied snapshot. When flag is false, discontinuityUs keeps its sentinel.
                    core.hasPendingDiscontinuity = false;
                    core.applySnapshot(update.snapshot, 1, flag, core.discontinuityReason, discontinuityUs, -1);
                    return;
                }
                return;
            // Delivers the message directly. A PlaybackFailure from delivery is logged and
            // rethrown inside a RuntimeException, because run() cannot throw checked exceptions.
            // The getClass() call makes a null target fail first.
            case 8:
                PlayerInternal internal = (PlayerInternal) this.target;
                QueuedMessage message = (QueuedMessage) this.payload;
                internal.getClass();
                try {
                    if (false) {
                        throw (player.PlaybackFailure) null;
                    }
                    PlayerInternal.deliver(message);
                    return;
                } catch (player.PlaybackFailure e) {
                    mediautil.Logger.error("ExoPlayerImplInternal", "Unexpected error delivering message on external thread.", e);
                    throw new RuntimeException(e);
                }
            // Cases 9, 16 and 18 share one pattern. Each unwraps the listener to reach its
            // player's event collector, creates a fresh stamp, and dispatches an event under a
            // fixed numeric type carrying that stamp and the payload.
            case 9:
                holders.ListenerHolder textHolder = (holders.ListenerHolder) this.target;
                String text = (String) this.payload;
                player.PlayerCallbacks textRelay = (player.PlayerCallbacks) textHolder.listener;
                analytics.EventCollector textCollector = (analytics.EventCollector) textRelay.player.eventCollector;
                analytics.EventStamp textStamp = textCollector.newEventStamp();
                textCollector.dispatch(textStamp, 1012, new analytics.TextEvent(textStamp, text, 0));
                return;
            // Acquires a session for the format only while the manager has a nonzero active count
            // and this reference is not released; otherwise nothing happens. getClass() makes a
            // null looper fail before acquire runs. The reference joins the manager's list only
            // after the session is stored.
            case 10:
                session.SessionReference reference = (session.SessionReference) this.target;
                format.TrackFormat format = (format.TrackFormat) this.payload;
                session.SessionManager manager = reference.manager;
                if (manager.activeCount != 0 && !reference.released) {
                    Looper looper = manager.looper;
                    looper.getClass();
                    reference.session = manager.acquire(looper, reference.dispatcher, format, false);
                    manager.references.add(reference);
                    return;
                }
                return;
            // Looks up the loader for the item's URI through the owner's tracker and starts a load
            // on it with true.
            case 11:
                playlist.PlaylistLoader loader = (playlist.PlaylistLoader) this.target;
                playlist.PlaylistItem item = (playlist.PlaylistItem) this.payload;
                ((playlist.PlaylistOwner) loader.host.value).tracker.loaders.get(item.uri).load(true);
                return;
            // The pending flag is already false by the time loadUri runs.
            case 12:
                tracking.UriLoader uriLoader = (tracking.UriLoader) this.target;
                Uri pendingUri = (Uri) this.payload;
                uriLoader.pending = false;
                uriLoader.loadUri(pendingUri);
                return;
            case 13:
                batch.BatchHandler.handle((batch.BatchHandler) this.target, (List) this.payload);
                return;
            // Whenever headers are present, the stored seek index is replaced with an unseekable
            // one, yet the duration still comes from the given index. The source counts as live
            // only when its length is unknown and that duration equals the sentinel; then dataType
            // stays 7, otherwise it becomes 1. An already prepared source reports refreshed info,
            // while an unprepared one finishes preparation instead.
            case 14:
                ProgressiveSource progressiveSource = (ProgressiveSource) this.target;
                seek.SeekIndex seekIndex = (seek.SeekIndex) this.payload;
                progressiveSource.seekIndex = progressiveSource.headers == null ? seekIndex : new seek.UnseekableIndex(-9223372036854775807L);
                progressiveSource.durationUs = seekIndex.getDurationUs();
                if (!progressiveSource.lengthKnown && seekIndex.getDurationUs() == -9223372036854775807L) {
                    flag = true;
                }
                progressiveSource.isLive = flag;
                if (!flag) {
                    dataType = 1;
                }
                progressiveSource.dataType = dataType;
                if (progressiveSource.prepared) {
                    progressiveSource.listener.onInfoRefreshed(progressiveSource.durationUs, seekIndex.isSeekable(), progressiveSource.isLive);
                    return;
                } else {
                    progressiveSource.finishPreparation();
                    return;
                }
            case 16:
                holders.ListenerHolder errorHolder = (holders.ListenerHolder) this.target;
                Exception error = (Exception) this.payload;
                render.RenderListener errorListener = (render.RenderListener) errorHolder.listener;
                analytics.EventCollector errorCollector = (analytics.EventCollector) ((player.PlayerCallbacks) errorListener).player.eventCollector;
                analytics.EventStamp errorStamp = errorCollector.newEventStamp();
                errorCollector.dispatch(errorStamp, 1030, new analytics.ErrorEvent(errorStamp, error, 1));
                return;
            // The size info is stored on the player before the event is sent, so listeners that
            // read it from the player find the new value.
            case 17:
                holders.ListenerHolder sizeHolder = (holders.ListenerHolder) this.target;
                SizeInfo sizeInfo = (SizeInfo) this.payload;
                render.RenderListener sizeListener = (render.RenderListener) sizeHolder.listener;
                player.PlayerCore sizeCore = ((player.PlayerCallbacks) sizeListener).player;
                sizeCore.sizeInfo = sizeInfo;
                player.ListenerEvent event = new player.ListenerEvent(7, sizeInfo);
                sizeCore.listeners.sendEvent(25, event);
                return;
            case 18:
                holders.ListenerHolder labelHolder = (holders.ListenerHolder) this.target;
                String label = (String) this.payload;
                render.RenderListener labelListener = (render.RenderListener) labelHolder.listener;
                analytics.EventCollector labelCollector = (analytics.EventCollector) ((player.PlayerCallbacks) labelListener).player.eventCollector;
                analytics.EventStamp labelStamp = labelCollector.newEventStamp();
                labelCollector.dispatch(labelStamp, 1019, new analytics.TextEvent(labelStamp, label, 1));
                return;
            // Posts a delayed startup task on the main looper after 5000 to 5999 ms, since
            // nextInt(1000) yields 0 to 999. On API 28 and above, the handler comes from
            // HandlerFactory instead of the plain constructor.
            case 19:
                ProfileInstallerInitializer profileInstallerInitializer = (ProfileInstallerInitializer) this.target;
                Context context = (Context) this.payload;
                profileInstallerInitializer.getClass();
                Handler handler = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? HandlerFactory.createHandler(Looper.getMainLooper()) : new Handler(Looper.getMainLooper());
                int nextInt = new Random().nextInt(1000);
                handler.postDelayed(new startup.DelayedTask(context, 0), nextInt + 5000);
                return;
            case 20:
                layout.LayoutForwarder forwarder = (layout.LayoutForwarder) this.target;
                display.LayoutSnapshot layoutSnapshot = (display.LayoutSnapshot) this.payload;
                checks.NullChecks.checkParameterNotNull("this$0", forwarder);
                checks.NullChecks.checkParameterNotNull("$newLayoutInfo", layoutSnapshot);
                forwarder.consumer.accept(layoutSnapshot);
                return;
            case 21:
                ((ImageView) this.payload).setImageBitmap((Bitmap) this.target);
                return;
            case 22:
                BrazePlugin.Companion.runOn((Function1) this.target, (BrazePlugin) this.payload);
                return;
            case 23:
                DefaultInAppMessageViewWrapper wrapper = (DefaultInAppMessageViewWrapper) this.target;
                wrapper.addInAppMessageViewToViewGroup((ViewGroup) this.payload, wrapper.getInAppMessage(), wrapper.getInAppMessageView(), wrapper.getInAppMessageViewLifecycleListener());
                return;
            case 24:
                kotlin.jvm.functions.Function2 callbackFn = (kotlin.jvm.functions.Function2) this.target;
                Fragment fragment = (Fragment) this.payload;
                checks.NullChecks.checkParameterNotNull("$callback", callbackFn);
                checks.NullChecks.checkParameterNotNull("$currentFragment", fragment);
                callbackFn.invoke(transition.FragmentPhase.END, fragment);
                return;
            // Reports the job as finished and passes false for the platform's reschedule request.
            case 25:
                JobService jobService = (JobInfoSchedulerService) this.target;
                JobParameters jobParameters = (JobParameters) this.payload;
                jobService.jobFinished(jobParameters, false);
                return;
            // A provider is accepted once: a later call finds provider no longer UNSET and throws.
            // The waiting handler is read and cleared under the lock, but onProvided runs after
            // the lock is released, so the handler does not hold the value's monitor.
            case 26:
                deferred.DeferredValue deferredValue = (deferred.DeferredValue) this.target;
                inject.InstanceProvider valueProvider = (inject.InstanceProvider) this.payload;
                if (deferredValue.provider != deferred.DeferredValue.UNSET) {
                    throw new IllegalStateException("provide() can be called only once.");
                }
                provision.ProvisionHandler pendingHandler;
                synchronized (deferredValue) {
                    pendingHandler = deferredValue.handler;
                    deferredValue.handler = null;
                    deferredValue.provider = valueProvider;
                }
                pendingHandler.onProvided(valueProvider);
                return;
            case 27:
                addResult();
                return;
            // Only the entry's key is used. Sync starts only if auto-init is enabled at the moment
            // this runs.
            case 28:
                com.google.firebase.messaging.AutoInit autoInit = ((com.google.firebase.messaging.DataCollectionChangeHandler) ((Map.Entry) this.target).getKey()).autoInit;
                if (autoInit.isEnabled()) {
                    autoInit.messaging.startSyncIfNecessary();
                    return;
                }
                return;
            // Sets the priority of whichever thread runs this, applies the StrictMode policy when
            // one is given, then runs the wrapped task on that same thread. Both settings stay on
            // the thread after the task returns.
            default:
                threading.ThreadConfig config = (threading.ThreadConfig) this.target;
                Runnable runnable = (Runnable) this.payload;
                android.os.Process.setThreadPriority(config.priority);
                StrictMode.ThreadPolicy threadPolicy = config.threadPolicy;
                if (threadPolicy != null) {
                    StrictMode.setThreadPolicy(threadPolicy);
                }
                runnable.run();
                return;
        }
    }
}
