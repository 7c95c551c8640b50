// Stand-in for the native-method loader: the library that holds the hidden native code is not here,
// so it binds nothing, and a class that registers with it still initialises.
package npdcc0

object DtcLoader {
    fun registerNativesForClass(index: Int, clazz: Class<*>) {}
}
