package extractor

interface InputSource {
    /** Throws EOFException when fewer than [length] bytes are left. */
    fun peekFully(target: ByteArray, offset: Int, length: Int)

    fun advancePeek(length: Int)

    fun resetPeek()
}
