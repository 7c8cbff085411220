package app.system

import app.context.Reflector

/**
 * 通过 SystemProperties 获取 ROM 信息
 */
object RomVersion {

    const val miuiVersionProp = "ro.miui.ui.version.name"
    const val emuiVersionProp = "ro.build.version.emui"

    /**
     * Falls back to [default] when the reflective call fails or does not yield a String.
     */
    fun getProperty(key: String, default: String): String {
        val clazz = Reflector.forName("android.os.SystemProperties")
        val result = clazz.callMethod<String>("get", key, default).objectOrNull as? String
        return result ?: default
    }

    /**
     * 获取 MIUI 版本名称
     * @return MIUI 版本名，非 MIUI 返回空字符串
     */
    fun getMiuiVersion(): String {
        return getProperty(miuiVersionProp, "")
    }

    /**
     * 获取 Emui 版本名
     * @return Emui 版本名，非 Emui 返回空字符串
     */
    fun getEmuiVersion(): String {
        return getProperty(emuiVersionProp, "")
    }

    /**
     * 非 MIUI 返回 false
     */
    fun isMiui() = getMiuiVersion().isNotEmpty()

    /**
     * 非 EMUI 返回 false
     */
    fun isEmui() = getEmuiVersion().isNotEmpty()

}
