package com.QuariRio.RadioPlayer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Test helper: runs the station server stand-in (stubs/station_server.py) on localhost and returns
 * once it listens. {@code start()} takes a free port; {@code start(8765)} the port that the app's
 * station urls name (a stand-in already serving there is used as it is). Extra arguments go to
 * the server (e.g. "--name", "Station").
 */
public final class StationServer implements AutoCloseable {

	private static final Pattern URL = Pattern.compile("http://localhost:(\\d+)/");

	public final int port;
	private final Process process;

	private StationServer(int port, Process process) {
		this.port = port;
		this.process = process;
	}

	public static StationServer start() throws IOException {
		return start(0);
	}

	public static StationServer start(int port, String... args) throws IOException {
		String[] command = new String[4 + args.length];
		command[0] = "python3";
		command[1] = new File("stubs/station_server.py").getAbsolutePath();
		command[2] = "--port";
		command[3] = String.valueOf(port);
		System.arraycopy(args, 0, command, 4, args.length);
		Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		// The server's first line names its url once it listens.
		String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
		Matcher url = URL.matcher(line != null ? line : "");
		if (!url.find()) {
			process.destroy();
			if (port != 0 && answers(port)) {
				// Another run's stand-in holds the port: it is the same server.
				return new StationServer(port, null);
			}
			throw new IOException("station server did not start on port " + port);
		}
		return new StationServer(Integer.parseInt(url.group(1)), process);
	}

	private static boolean answers(int port) {
		try (Socket socket = new Socket("localhost", port)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** The server's url for a path, e.g. url("/stream"). */
	public String url(String path) {
		return "http://localhost:" + port + path;
	}

	@Override
	public void close() {
		if (process != null) {
			process.destroy();
		}
	}
}
