/*
 * Static helpers shared by platform plugin code. One group maps small integer codes to constant
 * names or degree values; codes outside each table give the text "null" or an exception, not a
 * fallback. A second group applies fragment view effects, checks location providers and joins
 * strings. The six setUp methods bind API calls to message channels: each channel is named for one
 * API call and gets a reply object holding the api and a fixed index, or a null handler when api
 * is null. The path-provider and shared-preferences setups also create a separate task queue for
 * every channel.
 */
package app.support2;

import android.content.Context;
import android.location.LocationManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.fragment.app.FragmentManager;
import channels.ChannelHandler;
import channels.MessageApi;
import channels.MessageChannel;
import checks.NullChecks;
import enums.EnumOrdinals;
import localauth.LocalAuthCodec;
import localauth.LocalAuthHandler;
import localauth.LocalAuthReply;
import maps.ValueMap;
import messaging.PigeonCodec;
import messaging.PigeonMessenger;
import pathprovider.PathProviderCodec;
import pathprovider.PathProviderHandler;
import pathprovider.PathProviderReply;
import quickactions.QuickActionsCodec;
import quickactions.QuickActionsHandler;
import quickactions.QuickActionsReply;
import replies.ApiReply;
import sharedprefs.SharedPreferencesHandler;
import sharedprefs.SharedPreferencesReply;
import tasks.TaskQueue;
import types.ApiType;
import urllauncher.UrlLauncherCodec;
import urllauncher.UrlLauncherHandler;
import urllauncher.UrlLauncherReply;
import videoplayer.VideoPlayerCodec;
import videoplayer.VideoPlayerHandler;
import videoplayer.VideoPlayerReply;

public abstract class PluginUtils {

    /**
     * Codes 1 to 5 map to tool-type names; any other code, 0 included, returns the four-letter
     * string "null", not a null reference, so callers cannot test the result with == null.
     */
    public static String toToolTypeName(int v) {
        if (v == 1) {
            return "FINGER";
        } else if (v == 2) {
            return "MOUSE";
        } else if (v == 3) {
            return "STYLUS";
        } else if (v == 4) {
            return "ERASER";
        } else if (v == 5) {
            return "UNKNOWN";
        }
        return "null";
    }


    /**
     * Only codes 1 to 3 have key names; for example 2 gives "VOLUME_DOWN" and 4 gives the string
     * "null".
     */
    public static String toKeyName(int v) {
        if (v == 1) {
            return "BACK";
        } else if (v == 2) {
            return "VOLUME_DOWN";
        } else if (v == 3) {
            return "VOLUME_UP";
        }
        return "null";
    }

    /**
     * Codes 1 to 4 map to visibility names. These are plain strings and are not the View.VISIBLE
     * or View.GONE constants used in applyEffectVisibility.
     */
    public static String toVisibilityName(int v) {
        if (v == 1) {
            return "REMOVED";
        } else if (v == 2) {
            return "VISIBLE";
        } else if (v == 3) {
            return "GONE";
        } else if (v == 4) {
            return "INVISIBLE";
        }
        return "null";
    }

    /**
     * Codes 1 to 3 map to transition names; anything else gives "null".
     */
    public static String toTransitionName(int v) {
        if (v == 1) {
            return "NONE";
        } else if (v == 2) {
            return "ADDING";
        } else if (v == 3) {
            return "REMOVING";
        }
        return "null";
    }

    /**
     * Mixed-case labels for codes 1 and 2; toOrientationName below covers four codes in upper
     * case.
     */
    public static String toOrientationLabel(int v) {
        if (v == 1) {
            return "Portrait";
        } else if (v == 2) {
            return "Landscape";
        }
        return "null";
    }

    /**
     * Codes 1 to 4 map to the two portrait names and then the two landscape names; other codes
     * give "null".
     */
    public static String toOrientationName(int v) {
        if (v == 1) {
            return "PORTRAIT";
        } else if (v == 2) {
            return "PORTRAIT_REVERSED";
        } else if (v == 3) {
            return "LANDSCAPE";
        } else if (v == 4) {
            return "LANDSCAPE_REVERSED";
        }
        return "null";
    }

    /**
     * Codes 1 to 3 map to cast-state names; other codes give "null".
     */
    public static String toCastStateName(int v) {
        if (v == 1) {
            return "DEVICE";
        } else if (v == 2) {
            return "MIRRORED";
        } else if (v == 3) {
            return "CONNECTED";
        }
        return "null";
    }

    /**
     * Codes 1 to 4 map to work-state names in the order IDLE, QUEUING, QUEUED, RUNNING; other
     * codes give "null".
     */
    public static String toWorkStateName(int v) {
        if (v == 1) {
            return "IDLE";
        } else if (v == 2) {
            return "QUEUING";
        } else if (v == 3) {
            return "QUEUED";
        } else if (v == 4) {
            return "RUNNING";
        }
        return "null";
    }

    /**
     * Reverse mapping from name to code. Matching is exact and case-sensitive, so "opaque" gives 1
     * and "transparent" gives 2, while "Opaque" throws IllegalArgumentException with the input
     * appended to the message. A null name throws NullPointerException before any comparison.
     */
    public static int parseBackgroundMode(String name) {
        if (name == null)
            throw new NullPointerException("Name is null");
        if (name.equals("opaque"))
            return 1;
        if (name.equals("transparent"))
            return 2;
        throw new IllegalArgumentException("No enum constant io.flutter.embedding.android.FlutterActivityLaunchConfigs.BackgroundMode." + name);
    }

    /**
     * Returns whatever EnumOrdinals.values produces for the argument 19; nothing here reads or
     * checks the array.
     */
    public static int[] createValues() {
        return EnumOrdinals.values(19);
    }

    /**
     * Both providers are queried before the results are combined. The result is true when GPS,
     * network or both are enabled, and false only when both are off.
     */
    public static boolean isLocationEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled;
        boolean network_enabled;
        gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        return gps_enabled || network_enabled;
    }

    /**
     * effectState selects an action: 1 removes the view from its parent, 2 attaches and shows it,
     * 3 sets GONE and 4 sets INVISIBLE. Any other nonzero value returns with the view untouched.
     * container is checked first, even for state 1, which never uses it.
     */
    public static final void applyEffectVisibility(int effectState, View view, ViewGroup container) {
        NullChecks.checkParameterNotNull("container", container);
        // A state of 0 raises NullPointerException, because throw null does so, and this happens
        // before the view is changed.
        if (effectState == 0) {
            throw null;
        }
        int visibility;
        // Shifting to a zero-based index: i is 0 for remove, 1 for visible, 2 for gone and 3 for
        // invisible. For example, effectState 4 gives i = 3 and so INVISIBLE.
        int i = effectState - 1;
        if (i != 0) {
            if (i == 1) {
                if (FragmentManager.isLoggingEnabled(Log.VERBOSE)) {
                    Log.v("FragmentManager", "SpecialEffectsController: Setting view " + view + " to VISIBLE");
                }
                // Only a ViewGroup parent counts as attached. With no parent, or a parent that is
                // not a ViewGroup, the view is added to container.
                ViewParent parent = view.getParent();
                ViewGroup parentViewGroup = parent instanceof ViewGroup ? (ViewGroup) parent : null;
                if (parentViewGroup == null) {
                    if (FragmentManager.isLoggingEnabled(Log.VERBOSE)) {
                        Log.v("FragmentManager", "SpecialEffectsController: Adding view " + view + " to Container " + container);
                    }
                    container.addView(view);
                }
                // VISIBLE is set after any addView call, so the view is attached before it
                // becomes visible.
                view.setVisibility(View.VISIBLE);
                return;
            } else if (i == 2) {
                if (FragmentManager.isLoggingEnabled(Log.VERBOSE)) {
                    Log.v("FragmentManager", "SpecialEffectsController: Setting view " + view + " to GONE");
                }
                visibility = View.GONE;
            } else if (i != 3) {
                return;
            } else {
                if (FragmentManager.isLoggingEnabled(Log.VERBOSE)) {
                    Log.v("FragmentManager", "SpecialEffectsController: Setting view " + view + " to INVISIBLE");
                }
                // Unlike GONE, INVISIBLE keeps the view's layout space.
                visibility = View.INVISIBLE;
            }
            // One call covers both the GONE and INVISIBLE branches; the visible branch returns
            // earlier because it also needs the addView step.
            view.setVisibility(visibility);
            return;
        }
        // State 1 detaches the view from whatever ViewGroup holds it now, which need not be
        // container. A view without a ViewGroup parent is left as it is.
        ViewParent parent = view.getParent();
        ViewGroup parentViewGroup = parent instanceof ViewGroup ? (ViewGroup) parent : null;
        if (parentViewGroup != null) {
            if (FragmentManager.isLoggingEnabled(Log.VERBOSE)) {
                Log.v("FragmentManager", "SpecialEffectsController: Removing view " + view + " from container " + parentViewGroup);
            }
            parentViewGroup.removeView(view);
        }
    }

    /**
     * Inverts rotationToDegrees by a linear search over the codes from EnumOrdinals.values(4) and
     * returns the first code whose degrees equal the input. Each code must lie in 1 to 4, or
     * rotationToDegrees throws during the search.
     */
    public static int degreesToRotation(int degrees) {
        for (int rotation : EnumOrdinals.values(4)) {
            if (rotationToDegrees(rotation) == degrees) {
                return rotation;
            }
        }

        // A degree value with no matching code, for example 45, ends here with the message
        // "Invalid rotation degrees specified: 45".
        throw new IllegalArgumentException(concatWithLong(
                "Invalid rotation degrees specified: ", degrees));
    }

    /**
     * Code 1 gives 0 degrees and code 2 gives 90; any other code throws NullPointerException
     * through throw null.
     */
    public static int orientationToDegrees(int orientation) {
        if (orientation == 1) {
            return 0;
        } else if (orientation != 2) {
            throw null;
        }
        return 90;
    }

    /**
     * Codes 1 to 4 step by 90 degrees: 1 gives 0, 2 gives 90, 3 gives 180 and 4 gives 270. Any
     * other code throws NullPointerException. degreesToRotation depends on this table to invert
     * it.
     */
    public static int rotationToDegrees(int rotation) {
        if (rotation == 1) {
            return 0;
        } else if (rotation == 2) {
            return 90;
        } else if (rotation == 3) {
            return 180;
        } else if (rotation != 4) {
            throw null;
        }
        return 270;
    }

    /**
     * Codes 1 to 6 map to stored data-type names; any other code returns the string "null".
     */
    public static String toDataTypeName(int v) {
        if (v == 1) {
            return "STRING";
        } else if (v == 2) {
            return "STRING_SET";
        } else if (v == 3) {
            return "INT";
        } else if (v == 4) {
            return "LONG";
        } else if (v == 5) {
            return "FLOAT";
        } else if (v == 6) {
            return "BOOLEAN";
        }
        return "null";
    }

    /**
     * Stores value under key, then returns result boxed. The return value does not depend on the
     * cache.
     */
    public static Long putAndReturnLong(long value, ValueMap cache, Long key, long result) {
        // value is boxed to a Long here, and result is boxed separately on return.
        cache.put(key, value);
        return result;
    }

    /**
     * The long is appended in decimal, so ("x", -5) gives "x-5". A null prefix makes the
     * StringBuilder constructor throw NullPointerException.
     */
    public static String concatWithLong(String prefix, long value) {
        return new StringBuilder(prefix).append(value).toString();
    }

    /**
     * A null b is appended as the text "null", but a null a throws in the StringBuilder
     * constructor.
     */
    public static String concatStrings(String a, String b) {
        return new StringBuilder(a).append(b).toString();
    }

    public static String concatThreeStrings(String a, String b, String c) {
        return new StringBuilder(a).append(b).append(c).toString();
    }

    /**
     * This changes the caller's builder: if sb holds "a", then (1, "b") returns "a1b" and sb keeps
     * "a1b", so repeated calls build on each other.
     */
    public static String appendIntAndString(StringBuilder sb, int v, String suffix) {
        sb.append(v);
        sb.append(suffix);
        return sb.toString();
    }

    /**
     * The exception is thrown only when param is 0; any other value returns silently. paramName
     * is the name placed in the message.
     */
    public static void throwNullPointer(String paramName, int param) {
        if (param == 0) {
            // The message comes from NullChecks.parameterNullMessage for paramName, and the
            // exception's stack trace is passed to sanitizeStackTrace before it is thrown.
            NullPointerException npe = new NullPointerException(NullChecks.parameterNullMessage(paramName));
            NullChecks.sanitizeStackTrace(NullChecks.class.getName(), npe);
            throw npe;
        }
    }

    /**
     * Only null passes; any non-null argument throws ClassCastException.
     */
    public static void rejectNonNullParam(ApiType result) {
        if (result != null) {
            throw new ClassCastException();
        }
    }

    /**
     * Wraps setup and id in a new ChannelHandler, passing id through unchanged, and installs it on
     * the given channel.
     */
    public static void setMessageHandler(MessageApi setup, int id, MessageChannel channel) {
        ChannelHandler handler = new ChannelHandler(setup, id);
        channel.setMessageHandler(handler);
    }

    /**
     * Same rule as rejectNonNullParam, applied to ApiReply: null returns and any other value
     * throws ClassCastException.
     */
    public static void rejectNonNullReply(ApiReply result) {
        if (result != null) {
            throw new ClassCastException();
        }
    }

    /**
     * Each channel name is paired with a fixed LocalAuthReply index from 0 to 4, in registration
     * order. A null api passes null to setMessageHandler on every channel rather than a handler.
     */
    public static void setUpLocalAuthApi(PigeonMessenger messenger, LocalAuthHandler api) {
        // One codec singleton is shared by all five channels, and none of them gets a task queue.
        LocalAuthCodec codec = LocalAuthCodec.INSTANCE;
        // Appending an empty suffix leaves the channel name exactly as written.
        MessageChannel channel = new MessageChannel(messenger, concatStrings("dev.flutter.pigeon.local_auth_android.LocalAuthApi.isDeviceSupported", ""), codec);
        if (api != null) {
            channel.setMessageHandler(new LocalAuthReply(api, 0));
        } else {
            channel.setMessageHandler(null);
        }
        MessageChannel channel2 = new MessageChannel(messenger, concatStrings("dev.flutter.pigeon.local_auth_android.LocalAuthApi.deviceCanSupportBiometrics", ""), codec);
        if (api != null) {
            channel2.setMessageHandler(new LocalAuthReply(api, 1));
        } else {
            channel2.setMessageHandler(null);
        }
        MessageChannel channel3 = new MessageChannel(messenger, concatStrings("dev.flutter.pigeon.local_auth_android.LocalAuthApi.stopAuthentication", ""), codec);
        if (api != null) {
            channel3.setMessageHandler(new LocalAuthReply(api, 2));
        } else {
            channel3.setMessageHandler(null);
        }
        MessageChannel channel4 = new MessageChannel(messenger, concatStrings("dev.flutter.pigeon.local_auth_android.LocalAuthApi.getEnrolledBiometrics", ""), codec);
        if (api != null) {
            channel4.setMessageHandler(new LocalAuthReply(api, 3));
        } else {
            channel4.setMessageHandler(null);
        }
        MessageChannel channel5 = new MessageChannel(messenger, concatStrings("dev.flutter.pigeon.local_auth_android.LocalAuthApi.authenticate", ""), codec);
        if (api != null) {
            channel5.setMessageHandler(new LocalAuthReply(api, 4));
        } else {
            channel5.setMessageHandler(null);
        }
    }

    /**
     * Seven channels with indexes 0 to 6. Each one gets a new task queue from makeTaskQueue just
     * before it is built, so no two handlers share a queue. All seven share the codec singleton
     * and the constructor argument 23.
     */
    public static void setUpPathProviderApi(PigeonMessenger messenger, PathProviderHandler api) {
        PathProviderCodec codec = PathProviderCodec.INSTANCE;
        TaskQueue queue = messenger.makeTaskQueue();
        MessageChannel channel = new MessageChannel(messenger, concatStrings("dev.flutter.pigeon.path_provider_android.PathProviderApi.getTemporaryPath", ""), codec, queue, 23);
        if (api != null) {
            channel.setMessageHandler(new PathProviderReply(api, 0));
        } else {
            channel.setMessageHandler(null);
        }
        // Reassigning queue before each channel is what keeps the queues separate; reusing the
        // earlier queue would put the handlers on one queue.
        queue = messenger.makeTaskQueue();
        MessageChannel channel2 = new MessageChannel(messenger, concatStrings("dev.flutter.pigeon.path_provider_android.PathProviderApi.getApplicationSupportPath", ""), codec, queue, 23);
        if (api != null) {
            channel2.setMessageHandler(new PathProviderReply(api, 1));
        } else {
            channel2.setMessageHandler(null);
        }
        queue = messenger.makeTaskQueue();
        MessageChannel channel3 = new MessageChannel(messenger, concatStrings("dev.flutter.pigeon.path_provider_android.PathProviderApi.getApplicationDocumentsPath", ""), codec, queue, 23);
        if (api != null) {
            channel3.setMessageHandler(new PathProviderReply(api, 2));
        } else {
            channel3.setMessageHandler(null);
        }
        queue = messenger.makeTaskQueue();
        MessageChannel channel4 = new MessageChannel(messenger, concatStrings("dev.flutter.pigeon.path_provider_android.PathProviderApi.getApplicationCachePath", ""), codec, queue, 23);
        if (api != null) {
            channel4.setMessageHandler(new PathProviderReply(api, 3));
        } else {
            channel4.setMessageHandler(null);
        }
        queue = messenger.makeTaskQueue();
        MessageChannel channel5 = new MessageChannel(messenger, concatStrings("dev.flutter.pigeon.path_provider_android.PathProviderApi.getExternalStoragePath", ""), codec, queue, 23);
        if (api != null) {
            channel5.setMessageHandler(new PathProviderReply(api, 4));
        } else {
            channel5.setMessageHandler(null);
        }
        queue = messenger.makeTaskQueue();
        MessageChannel channel6 = new MessageChannel(messenger, concatStrings("dev.flutter.pigeon.path_provider_android.PathProviderApi.getExternalCachePaths", ""), codec, queue, 23);
        if (api != null) {
            channel6.setMessageHandler(new PathProviderReply(api, 5));
        } else {
            channel6.setMessageHandler(null);
        }
        queue = messenger.makeTaskQueue();
        MessageChannel channel7 = new MessageChannel(messenger, concatStrings("dev.flutter.pigeon.path_provider_android.PathProviderApi.getExternalStoragePaths", ""), codec, queue, 23);
        // The handler is built into a variable and installed with one call. This has the same
        // effect as the if/else blocks above: a reply with index 6, or null when api is null.
        PathProviderReply messageHandler7 = null;
        if (api != null) {
            messageHandler7 = new PathProviderReply(api, 6);
        }
        channel7.setMessageHandler(messageHandler7);
    }

    /**
     * Eight channels with indexes 0 to 7, each with its own task queue. Unlike the other setups,
     * every channel gets a new PigeonCodec instance, and the names are passed directly without
     * concatStrings.
     */
    public static void setUpSharedPreferencesApi(PigeonMessenger messenger, SharedPreferencesHandler api) {
        TaskQueue queue = messenger.makeTaskQueue();
        MessageChannel channel = new MessageChannel(messenger, "dev.flutter.pigeon.shared_preferences_android.SharedPreferencesApi.remove", new PigeonCodec(), queue, 23);
        if (api != null) {
            channel.setMessageHandler(new SharedPreferencesReply(api, 0));
        } else {
            channel.setMessageHandler(null);
        }
        queue = messenger.makeTaskQueue();
        MessageChannel channel2 = new MessageChannel(messenger, "dev.flutter.pigeon.shared_preferences_android.SharedPreferencesApi.setBool", new PigeonCodec(), queue, 23);
        if (api != null) {
            channel2.setMessageHandler(new SharedPreferencesReply(api, 1));
        } else {
            channel2.setMessageHandler(null);
        }
        queue = messenger.makeTaskQueue();
        MessageChannel channel3 = new MessageChannel(messenger, "dev.flutter.pigeon.shared_preferences_android.SharedPreferencesApi.setString", new PigeonCodec(), queue, 23);
        if (api != null) {
            channel3.setMessageHandler(new SharedPreferencesReply(api, 2));
        } else {
            channel3.setMessageHandler(null);
        }
        queue = messenger.makeTaskQueue();
        MessageChannel channel4 = new MessageChannel(messenger, "dev.flutter.pigeon.shared_preferences_android.SharedPreferencesApi.setInt", new PigeonCodec(), queue, 23);
        if (api != null) {
            channel4.setMessageHandler(new SharedPreferencesReply(api, 3));
        } else {
            channel4.setMessageHandler(null);
        }
        queue = messenger.makeTaskQueue();
        MessageChannel channel5 = new MessageChannel(messenger, "dev.flutter.pigeon.shared_preferences_android.SharedPreferencesApi.setDouble", new PigeonCodec(), queue, 23);
        if (api != null) {
            channel5.setMessageHandler(new SharedPreferencesReply(api, 4));
        } else {
            channel5.setMessageHandler(null);
        }
        queue = messenger.makeTaskQueue();
        MessageChannel channel6 = new MessageChannel(messenger, "dev.flutter.pigeon.shared_preferences_android.SharedPreferencesApi.setStringList", new PigeonCodec(), queue, 23);
        if (api != null) {
            channel6.setMessageHandler(new SharedPreferencesReply(api, 5));
        } else {
            channel6.setMessageHandler(null);
        }
        queue = messenger.makeTaskQueue();
        MessageChannel channel7 = new MessageChannel(messenger, "dev.flutter.pigeon.shared_preferences_android.SharedPreferencesApi.clear", new PigeonCodec(), queue, 23);
        if (api != null) {
            channel7.setMessageHandler(new SharedPreferencesReply(api, 6));
        } else {
            channel7.setMessageHandler(null);
        }
        queue = messenger.makeTaskQueue();
        MessageChannel channel8 = new MessageChannel(messenger, "dev.flutter.pigeon.shared_preferences_android.SharedPreferencesApi.getAll", new PigeonCodec(), queue, 23);
        SharedPreferencesReply messageHandler8 = null;
        if (api != null) {
            messageHandler8 = new SharedPreferencesReply(api, 7);
        }
        channel8.setMessageHandler(messageHandler8);
    }

    /**
     * Five channels with indexes 0 to 4, in the same order as registration. They share the codec
     * singleton and get no task queue.
     */
    public static void setUpUrlLauncherApi(PigeonMessenger messenger, UrlLauncherHandler api) {
        UrlLauncherCodec codec = UrlLauncherCodec.INSTANCE;
        MessageChannel channel = new MessageChannel(messenger, "dev.flutter.pigeon.url_launcher_android.UrlLauncherApi.canLaunchUrl", codec);
        if (api != null) {
            channel.setMessageHandler(new UrlLauncherReply(api, 0));
        } else {
            channel.setMessageHandler(null);
        }
        MessageChannel channel2 = new MessageChannel(messenger, "dev.flutter.pigeon.url_launcher_android.UrlLauncherApi.launchUrl", codec);
        if (api != null) {
            channel2.setMessageHandler(new UrlLauncherReply(api, 1));
        } else {
            channel2.setMessageHandler(null);
        }
        MessageChannel channel3 = new MessageChannel(messenger, "dev.flutter.pigeon.url_launcher_android.UrlLauncherApi.openUrlInApp", codec);
        if (api != null) {
            channel3.setMessageHandler(new UrlLauncherReply(api, 2));
        } else {
            channel3.setMessageHandler(null);
        }
        MessageChannel channel4 = new MessageChannel(messenger, "dev.flutter.pigeon.url_launcher_android.UrlLauncherApi.supportsCustomTabs", codec);
        if (api != null) {
            channel4.setMessageHandler(new UrlLauncherReply(api, 3));
        } else {
            channel4.setMessageHandler(null);
        }
        MessageChannel channel5 = new MessageChannel(messenger, "dev.flutter.pigeon.url_launcher_android.UrlLauncherApi.closeWebView", codec);
        if (api != null) {
            channel5.setMessageHandler(new UrlLauncherReply(api, 4));
        } else {
            channel5.setMessageHandler(null);
        }
    }

    /**
     * Eleven channels sharing one codec and no task queue. The index does not follow registration
     * order: create gets 2 through pause at 10, and setMixWithOthers, registered last, gets 1. The
     * index alone ties a channel to its operation, so reordering these blocks is harmless, but
     * changing a pair breaks dispatch.
     */
    public static void setUpVideoPlayerApi(PigeonMessenger messenger, VideoPlayerHandler api) {
        VideoPlayerCodec codec = VideoPlayerCodec.INSTANCE;
        MessageChannel channel = new MessageChannel(messenger, concatStrings("dev.flutter.pigeon.video_player_android.AndroidVideoPlayerApi.initialize", ""), codec);
        if (api != null) {
            channel.setMessageHandler(new VideoPlayerReply(api, 0));
        } else {
            channel.setMessageHandler(null);
        }
        MessageChannel channel2 = new MessageChannel(messenger, concatStrings("dev.flutter.pigeon.video_player_android.AndroidVideoPlayerApi.create", ""), codec);
        if (api != null) {
            channel2.setMessageHandler(new VideoPlayerReply(api, 2));
        } else {
            channel2.setMessageHandler(null);
        }
        MessageChannel channel3 = new MessageChannel(messenger, concatStrings("dev.flutter.pigeon.video_player_android.AndroidVideoPlayerApi.dispose", ""), codec);
        if (api != null) {
            channel3.setMessageHandler(new VideoPlayerReply(api, 3));
        } else {
            channel3.setMessageHandler(null);
        }
        MessageChannel channel4 = new MessageChannel(messenger, concatStrings("dev.flutter.pigeon.video_player_android.AndroidVideoPlayerApi.setLooping", ""), codec);
        if (api != null) {
            channel4.setMessageHandler(new VideoPlayerReply(api, 4));
        } else {
            channel4.setMessageHandler(null);
        }
        MessageChannel channel5 = new MessageChannel(messenger, concatStrings("dev.flutter.pigeon.video_player_android.AndroidVideoPlayerApi.setVolume", ""), codec);
        if (api != null) {
            channel5.setMessageHandler(new VideoPlayerReply(api, 5));
        } else {
            channel5.setMessageHandler(null);
        }
        MessageChannel channel6 = new MessageChannel(messenger, concatStrings("dev.flutter.pigeon.video_player_android.AndroidVideoPlayerApi.setPlaybackSpeed", ""), codec);
        if (api != null) {
            channel6.setMessageHandler(new VideoPlayerReply(api, 6));
        } else {
            channel6.setMessageHandler(null);
        }
        MessageChannel channel7 = new MessageChannel(messenger, concatStrings("dev.flutter.pigeon.video_player_android.AndroidVideoPlayerApi.play", ""), codec);
        if (api != null) {
            channel7.setMessageHandler(new VideoPlayerReply(api, 7));
        } else {
            channel7.setMessageHandler(null);
        }
        MessageChannel channel8 = new MessageChannel(messenger, concatStrings("dev.flutter.pigeon.video_player_android.AndroidVideoPlayerApi.position", ""), codec);
        if (api != null) {
            channel8.setMessageHandler(new VideoPlayerReply(api, 8));
        } else {
            channel8.setMessageHandler(null);
        }
        MessageChannel channel9 = new MessageChannel(messenger, concatStrings("dev.flutter.pigeon.video_player_android.AndroidVideoPlayerApi.seekTo", ""), codec);
        if (api != null) {
            channel9.setMessageHandler(new VideoPlayerReply(api, 9));
        } else {
            channel9.setMessageHandler(null);
        }
        MessageChannel channel10 = new MessageChannel(messenger, concatStrings("dev.flutter.pigeon.video_player_android.AndroidVideoPlayerApi.pause", ""), codec);
        if (api != null) {
            channel10.setMessageHandler(new VideoPlayerReply(api, 10));
        } else {
            channel10.setMessageHandler(null);
        }
        MessageChannel channel11 = new MessageChannel(messenger, concatStrings("dev.flutter.pigeon.video_player_android.AndroidVideoPlayerApi.setMixWithOthers", ""), codec);
        if (api != null) {
            // Index 1 is used only here; initialize keeps 0 and create starts at 2.
            channel11.setMessageHandler(new VideoPlayerReply(api, 1));
        } else {
            channel11.setMessageHandler(null);
        }
    }

    /**
     * Three channels with indexes 0 to 2, following registration order, all sharing the codec
     * singleton.
     */
    public static void setUpQuickActionsApi(PigeonMessenger messenger, QuickActionsHandler api) {
        QuickActionsCodec codec = QuickActionsCodec.INSTANCE;
        MessageChannel channel = new MessageChannel(messenger, "dev.flutter.pigeon.quick_actions_android.AndroidQuickActionsApi.getLaunchAction", codec);
        if (api != null) {
            channel.setMessageHandler(new QuickActionsReply(api, 0));
        } else {
            channel.setMessageHandler(null);
        }
        MessageChannel channel2 = new MessageChannel(messenger, "dev.flutter.pigeon.quick_actions_android.AndroidQuickActionsApi.setShortcutItems", codec);
        if (api != null) {
            channel2.setMessageHandler(new QuickActionsReply(api, 1));
        } else {
            channel2.setMessageHandler(null);
        }
        MessageChannel channel3 = new MessageChannel(messenger, "dev.flutter.pigeon.quick_actions_android.AndroidQuickActionsApi.clearShortcutItems", codec);
        if (api != null) {
            channel3.setMessageHandler(new QuickActionsReply(api, 2));
        } else {
            channel3.setMessageHandler(null);
        }
    }
}
