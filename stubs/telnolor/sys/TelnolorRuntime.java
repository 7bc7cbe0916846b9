// Stand-in for the host's runtime: prints the shutdown lines, framed, and ends the process.
package telnolor.sys;

public class TelnolorRuntime {

	private static final TelnolorRuntime runtime = new TelnolorRuntime();

	public static TelnolorRuntime getTelnolorRuntime() {
		return runtime;
	}

	public void shutdownTelnolor(String[] lines, int exitCode) {
		String frame = "=".repeat(70);
		System.err.println(frame);
		for (String line : lines) {
			System.err.println("  " + line);
		}
		System.err.println(frame);
		System.exit(exitCode);
	}
}
