/*
 * Stand-in for the launcher's update server (an outside server that can't be had here): serves
 * a folder (build.txt, jarlist.txt, data/<jar>) under /updater over HTTP on 127.0.0.1. The
 * launcher names its host in code, so it reaches this server as its HTTP proxy
 * (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>); request lines then carry the whole URL,
 * of which only the path is used.
 * Start: java -cp stubs.jar com.ralriren.mule.stubs.UpdateServer <port> <folder>
 */
package com.ralriren.mule.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class UpdateServer
{
    public static void main(String[] args) throws IOException
    {
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Update server on 127.0.0.1:" + server.getAddress().getPort() + " serving " + args[1]);
    }

    // port 0 takes a free port; stop the server with stop(0)
    public static HttpServer start(int port, File folder) throws IOException
    {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/updater/", exchange -> serve(exchange, folder));
        server.start();
        return server;
    }

    private static void serve(HttpExchange exchange, File folder) throws IOException
    {
        File file = new File(folder, exchange.getRequestURI().getPath().substring("/updater/".length()));
        System.out.println("Update server: " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + (file.isFile() ? "" : " (not found)"));
        if (!file.isFile())
        {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(body);
        }
    }
}
