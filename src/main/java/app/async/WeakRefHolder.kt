/*
 * Wraps a weak reference so doAsync tasks can reach their receiver.
 */
package app.async

import java.lang.ref.WeakReference

public class WeakRefHolder<T>(public val weakRef: WeakReference<T>)
