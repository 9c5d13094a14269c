package enums

object EnumOrdinals {
    // Ordinals 1..n (0 stands for null).
    @JvmStatic
    fun values(n: Int) = IntArray(n) { it + 1 }
}
