package com.obvibex.ographer.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Stand-in for the update server: serves the versions file it is given, at any path, on this
 * machine's loopback address. Start the program with -Dupdate.url=http://127.0.0.1:PORT/versions
 * to make its update check read it. Usage: UpdateServer PORT FILE
 */
public class UpdateServer {
	public static HttpServer start(int port, Path file) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			byte[] body = Files.readAllBytes(file);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws Exception {
		start(Integer.parseInt(args[0]), Path.of(args[1]));
	}
}
