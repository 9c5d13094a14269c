package reflection

object ClassLookup {
    /** Loads without initialising, so no static code of the class runs. */
    fun find(name: String): Class<*> = Class.forName(name, false, ClassLookup::class.java.classLoader)
}
