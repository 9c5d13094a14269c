package picker

/** What a visual media picker may return. */
sealed interface VisualMediaKind

object Images : VisualMediaKind

object Videos : VisualMediaKind

object ImagesAndVideos : VisualMediaKind
