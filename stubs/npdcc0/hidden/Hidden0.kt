// Stand-in for the native-method loader's class initialiser hook; see npdcc0/DtcLoader.kt.
package npdcc0.hidden

object Hidden0 {
    fun special_clinit_0_50(clazz: Class<*>) {}
}
