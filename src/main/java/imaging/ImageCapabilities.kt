package imaging

/** Reports which image formats can be decoded. */
interface ImageCapabilities
