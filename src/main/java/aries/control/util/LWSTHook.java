package aries.control.util;

/**
 * Called at the start of each method that LWSTUtil patches. It runs inside patched runtime
 * classes, so it uses nothing that could not run there.
 */
public final class LWSTHook {
	// set while this thread prints, since printing itself runs patched methods
	private static final ThreadLocal<Boolean>	busy	= new ThreadLocal<Boolean>();

	/**
	 * Prints the traced method and the frame that called it to System.err. Does nothing while
	 * System.err is not yet set (JVM start-up) or when this thread is already printing.
	 */
	public static void trace(String className, String methodName) {
		if(System.err == null || busy.get() != null) {
			return;
		}
		busy.set(Boolean.TRUE);
		try {
			// 0 is trace, 1 the patched method, 2 its caller
			StackTraceElement[] stack = new Throwable().getStackTrace();
			Object caller = stack.length > 2 ? stack[2] : null;
			System.err.println("lwst: " + className + "." + methodName + " <- " + caller);
		} finally {
			busy.remove();
		}
	}
}
