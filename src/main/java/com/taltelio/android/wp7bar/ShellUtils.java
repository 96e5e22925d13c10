package com.taltelio.android.wp7bar;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.HashSet;
import java.util.Set;

/**
 * The root shell RootManager uses: the directories searched for `su` come from $PATH, and
 * commands run through `su`. Without an `su` binary (as on this machine) nothing runs and root
 * access stays unconfirmed.
 */
public final class ShellUtils {
	
	/**
	 * Fills RootToolsState.mountedPaths with the directories of $PATH.
	 */
	public static final void init() {
		final String path = System.getenv("PATH");
		if (path == null)
			return;
		final Set<String> paths = new HashSet<String>();
		for (final String dir : path.split(":"))
			if (dir.length() > 0)
				paths.add(dir);
		RootToolsState.mountedPaths = paths;
	}
	
	public static final boolean isAvailable() {
		return RootToolsState.mountedPaths != null;
	}
	
	/**
	 * Runs the commands through `su`; checkedRoot and rootAccess become true when the output
	 * reports uid 0. Any failure, a missing `su` included, leaves them unchanged.
	 */
	public static final void execute(final String[] commands) {
		try {
			final Process shell = Runtime.getRuntime().exec("su");
			final OutputStreamWriter in = new OutputStreamWriter(shell.getOutputStream());
			for (final String command : commands)
				in.write(command + "\n");
			in.write("exit\n");
			in.flush();
			final BufferedReader out = new BufferedReader(new InputStreamReader(shell.getInputStream()));
			String line;
			while ((line = out.readLine()) != null) {
				if (line.contains("uid=0")) {
					RootToolsState.checkedRoot = true;
					RootToolsState.rootAccess = true;
				}
			}
			shell.waitFor();
		} catch (final Throwable t) { }
	}
	
}
