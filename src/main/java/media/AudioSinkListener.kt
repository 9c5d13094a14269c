package media

/** Receives errors from the audio sink. */
interface AudioSinkListener
