package base

/**
 * The application's base class.
 */
open class BaseApplication : android.app.Application()
