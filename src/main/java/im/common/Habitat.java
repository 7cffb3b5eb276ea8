/*
 * Answers questions about the running process and its host: platform, directories, user, host
 * names, process id and whether a debugger is attached. Platform checks all route through
 * selectByPlatform, which reads os.name on each call. Host lookups, debugger detection and the
 * process id catch their failures and return fallback values instead of throwing.
 */
package im.common;

import static im.common.Ensure.notNull;

import im.common.collections.MapEx;
import im.common.io.Filename;
import im.common.logs.Log;
import im.common.time.DateTime;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;

import javax.annotation.Nonnull;

import sun.management.VMManagement;

public class Habitat {
	public static String applicationName() {
		return "cycles";
	}

	public static Filename currentDirectory() {
		return Filename.from(notNull(System.getProperty("user.dir")));
	}

	/**
	 * Prefers the canonical name of the local address and falls back to machineName when the
	 * lookup throws or yields null.
	 */
	public static String fullDomainName() {
		try {
			InetAddress address = InetAddress.getLocalHost();
			return StringEx.denull(address.getCanonicalHostName(), machineName());
		} catch (Exception theException) {
			return machineName();
		}
	}

	public static boolean isMac() {
		return selectByPlatform(false, false, true);
	}

	public static boolean isUnderDebugger() {
		try {
			// Looks in the JVM start-up arguments for a jdwp agent option; any error while reading
			// them counts as not debugged.
			if (ManagementFactory.getRuntimeMXBean().getInputArguments().toString().toLowerCase().indexOf("-agentlib:jdwp") <= 0) {
				return false;
			}
			return true;
		} catch (Throwable ex) {
			return false;
		}
	}

	public static boolean isUnix() {
		return selectByPlatform(false, true, false);
	}

	public static boolean isUnixOrMac() {
		return selectByPlatform(false, true);
	}

	public static boolean isWindows() {
		return selectByPlatform(true, false);
	}

	public static void logEnvironment() {
		// Skipped entirely when a debugger is attached.
		if (isUnderDebugger()) {
			return;
		}

		try {
			StringBuilder out = new StringBuilder("-----------------------------------------------------------------------------\nEnvironment:");

			Map<String, String> env = notNull(System.getenv());
			// Entries are sorted by key so the logged dump has a stable order.
			for (Entry<String, String> property : MapEx.sortedByKey(env)) {
				out.append("\n").append(property.getKey()).append("=").append(property.getValue());
			}
			out.append("\n-----------------------------------------------------------------------------\nProperties:");

			Properties properties = notNull(System.getProperties());
			// Properties go through MapEx.cast so they can be sorted the same way as the
			// environment.
			for (Entry<String, String> property : MapEx.sortedByKey(MapEx.cast(properties))) {
				out.append("\n").append(property.getKey()).append("=").append(property.getValue());
			}

			out.append("\n-----------------------------------------------------------------------------");

			Log.info(notNull(out.toString()));
		} catch (Throwable throwable) {
			Log.error(throwable, "Error gathering environment");
		}
	}

	@Nonnull
	public static String machineName() {
		try {
			return notNull(InetAddress.getLocalHost().getHostName());
		} catch (Exception theException) {
			// Fixed placeholder when the local host cannot be resolved.
			return "whoknows";
		}
	}

	@Deprecated
	@SuppressWarnings("unused")
	private static DateTime now() {
		throw ProgramError.withMessage("Use Clock.now");
	}

	@Deprecated
	@SuppressWarnings("unused")
	private static DateTime nowLocal() {
		throw ProgramError.withMessage("Use Clock.nowLocal");
	}

	public static String operatingSystem() {
		return StringEx.denull(System.getProperty("os.name"), "unknown");
	}

	@SuppressWarnings("restriction")
	public static int processId() {
		try {
			// Reaches the runtime bean's private jvm field by reflection and calls its non-public
			// getProcessId; any failure along the way, such as a missing field, yields 0.
			RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
			Field jvm = runtime.getClass().getDeclaredField("jvm");
			jvm.setAccessible(true);
			VMManagement management = (VMManagement) jvm.get(runtime);
			Method pidMethod = management.getClass().getDeclaredMethod("getProcessId");
			pidMethod.setAccessible(true);

			return (Integer) pidMethod.invoke(management);
		} catch (Exception theException) {
			return 0;
		}
	}

	public static <T> T selectByPlatform(T windows, T unixOrMac) {
		// Mac gets the same value as other Unix systems.
		return selectByPlatform(windows, unixOrMac, unixOrMac);
	}

	public static <T> T selectByPlatform(T windows, T unix, T mac) {
		// Order matters: windows is tested before mac and anything else is Unix, so "Mac OS X"
		// lowercases to "mac os x" and picks mac while "Linux" picks unix.
		String osName = System.getProperty("os.name").toLowerCase();
		if (osName.contains("windows")) {
			return windows;
		} else if (osName.contains("mac")) {
			return mac;
		} else {
			return unix;
		}
	}

	public static Filename temp() {
		return Filename.from(notNull(System.getProperty("java.io.tmpdir")));
	}

	public static String userName() {
		return notNull(System.getProperty("user.name"));
	}

}
