package com.ralriren.mule.launcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralriren.mule.stubs.UpdateServer;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JOptionPane;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// The launcher in a child JVM whose working folder is install/game, with the update server stand-in as its HTTP proxy
public class LauncherTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private HttpServer server;
    private File site;
    private File install;
    private File game;

    @Before
    public void startServer() throws IOException
    {
        site = tmp.newFolder("site");
        new File(site, "data").mkdir();
        install = tmp.newFolder("install");
        game = new File(install, "game");
        game.mkdir();
        // Port 0 lets the system pick a free port, which runLauncher reads back from getAddress.
        server = UpdateServer.start(0, site);
    }

    @After
    public void stopServer()
    {
        server.stop(0);
    }

    @Test
    public void newerBuildIsDownloadedAndItsNativesExtractedBeforeTheGameStarts() throws Exception
    {
        String natives = MuleProperties.getNativesJar(new Updater(null, null).getOsName());
        // A natives jar for another OS, e.g. windows-natives.jar when this OS uses
        // linux-natives.jar; it must not be downloaded.
        String otherNatives = natives.equals("linux-natives.jar") ? "windows-natives.jar" : "linux-natives.jar";
        // One build above the local one makes the server newer; the blank line checks that empty
        // list lines are skipped.
        publish(localBuild() + 1, "launcher.jar\n\ngame.jar\n" + natives + "\n" + otherNatives + "\n");
        byte[] launcherJar = jar(new File(site, "data/launcher.jar"), "build.txt");
        byte[] gameJar = jar(new File(site, "data/game.jar"), "Game.class");
        jar(new File(site, "data/" + natives), "mule.sh", "game/liblpsolve55_64.so");
        jar(new File(site, "data/" + otherNatives), "other.dll");
        jar(new File(game, "game.jar"), "Old.class");

        runLauncher();

        assertArrayEquals(launcherJar, Files.readAllBytes(new File(game, "launcher-update.jar").toPath()));
        assertArrayEquals(gameJar, Files.readAllBytes(new File(game, "game.jar").toPath()));
        assertFalse(new File(game, otherNatives).exists());
        // mule.sh is expected one folder up, in install, while the game/ entry lands in the game
        // folder.
        assertTrue(new File(install, "mule.sh").exists());
        assertTrue(new File(game, "liblpsolve55.so").exists()); // renamed: the test JVM is 64 bit
        assertGameStarted();
    }

    @Test
    public void buildThatIsNotNewerLeavesTheJarsAlone() throws Exception
    {
        publish(localBuild(), "launcher.jar\ngame.jar\n");
        jar(new File(site, "data/launcher.jar"), "build.txt");
        jar(new File(site, "data/game.jar"), "Game.class");
        byte[] gameJar = jar(new File(game, "game.jar"), "Old.class");

        runLauncher();

        assertArrayEquals(gameJar, Files.readAllBytes(new File(game, "game.jar").toPath()));
        assertFalse(new File(game, "launcher-update.jar").exists());
        assertGameStarted();
    }

    @Test(timeout = 30000)
    public void gameThatCannotStartShowsAnError() throws Exception
    {
        // Answers the error dialog with OK from another thread and returns its message; the 30 s
        // timeout fails the test if no dialog appears.
        FutureTask<Object> message = new FutureTask<>(() -> AnsweringLauncher.answer(JOptionPane.OK_OPTION).getMessage());
        new Thread(message).start();

        // Runs in this JVM with one argument naming two missing paths joined by ';', so the game
        // cannot start.
        Launcher.launch(new String[] {new File(game, "missing").getPath() + ";" + new File(game, "missing too").getPath()});

        assertTrue(message.get().toString().startsWith("Failed to start game."));
    }

    private void publish(int build, String jarList) throws IOException
    {
        Files.write(new File(site, "build.txt").toPath(), ("build.number=" + build + "\n").getBytes(StandardCharsets.UTF_8));
        Files.write(new File(site, "jarlist.txt").toPath(), jarList.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Reads build.number from MuleProperties.buildFile on this classpath, which the child JVM
     * shares, so published builds are set relative to it.
     */
    private static int localBuild() throws IOException
    {
        Properties build = new Properties();
        build.load(Updater.class.getClassLoader().getResourceAsStream(MuleProperties.buildFile));
        return Integer.parseInt(build.getProperty("build.number"));
    }

    // writes a jar whose entries hold their own names, returns its bytes
    private static byte[] jar(File file, String... entries) throws IOException
    {
        // Each entry holds its own name, so jars with different entries differ in bytes.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file)))
        {
            for (String entry : entries)
            {
                out.putNextEntry(new ZipEntry(entry));
                out.write(entry.getBytes(StandardCharsets.UTF_8));
            }
        }
        return Files.readAllBytes(file.toPath());
    }

    private void runLauncher() throws Exception
    {
        // sh, -c and echo > started reach Launcher.main as arguments; assertGameStarted expects
        // them to run as the game, creating started in the game folder.
        Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Dhttp.proxyHost=127.0.0.1", "-Dhttp.proxyPort=" + server.getAddress().getPort(),
                "-cp", System.getProperty("java.class.path"), AnsweringLauncher.class.getName(),
                "sh", "-c", "echo > started")
                .directory(game).redirectErrorStream(true).redirectOutput(new File(install, "launcher-output.txt")).start();
        // Output goes to install/launcher-output.txt; the child must exit within 60 s.
        assertTrue("launcher still running", process.waitFor(60, TimeUnit.SECONDS));
    }

    private void assertGameStarted() throws InterruptedException
    {
        File started = new File(game, "started");
        // Polls up to 100 times at 100 ms, about 10 s, since the file may appear after the
        // launcher exits.
        for (int i = 0; i < 100 && !started.exists(); i++)
            Thread.sleep(100);
        assertTrue("game command not started", started.exists());
    }
}
