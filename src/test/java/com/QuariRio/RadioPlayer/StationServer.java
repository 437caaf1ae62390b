package com.QuariRio.RadioPlayer;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Test helper: runs the station server stand-in (stubs/station_server.py) on localhost and waits
 * until it answers. {@code start()} takes a free port; {@code start(8765)} the port the app's
 * station urls name (a stand-in already listening there is used as it is).
 */
public final class StationServer implements AutoCloseable {

	public final int port;
	private final Process process;

	private StationServer(int port, Process process) {
		this.port = port;
		this.process = process;
	}

	public static StationServer start() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return start(socket.getLocalPort());
		}
	}

	public static StationServer start(int port, String... args) throws IOException {
		if (answers(port)) {
			return new StationServer(port, null);
		}
		String[] command = new String[4 + args.length];
		command[0] = "python3";
		command[1] = new File("stubs/station_server.py").getAbsolutePath();
		command[2] = "--port";
		command[3] = String.valueOf(port);
		System.arraycopy(args, 0, command, 4, args.length);
		Process process = new ProcessBuilder(command).redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		for (int i = 0; i < 100 && process.isAlive(); i++) {
			if (answers(port)) {
				return new StationServer(port, process);
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				break;
			}
		}
		process.destroy();
		throw new IOException("station server did not start on port " + port);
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
