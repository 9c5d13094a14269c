package wireframe

/** What a capture passes along while drawing views. */
interface DrawContext
