package assistant.otvcloud.com.virtuallauncher;

import android.net.Uri;

import backend.BackendStub;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Runs the backend stand-in on the port of the app's server_url, over a fresh data folder.
 */
public class Backend extends ExternalResource {
    private final TemporaryFolder folder = new TemporaryFolder();
    public File data;
    private BackendStub stub;
    private String server;

    @Override
    protected void before() throws IOException {
        server = App.getInstance().getString(R.string.server_url);
        folder.create();
        data = folder.getRoot();
        stub = new BackendStub(Uri.parse(server).getPort(), data).start();
    }

    @Override
    protected void after() {
        stub.stop();
        folder.delete();
    }

    /** A server out of reach until resume(). */
    public void pause() {
        stub.stop();
    }

    public void resume() throws IOException {
        stub = new BackendStub(Uri.parse(server).getPort(), data).start();
    }

    /** The URL of a file that the stand-in serves. */
    public String url(String name) {
        return server + "/files/" + name;
    }

    /** Puts the data of one reply for the SN, ${server} standing for the stand-in's URL. */
    public void put(String sn, String name, String json) throws IOException {
        write(new File(data, sn), name, json.getBytes(StandardCharsets.UTF_8));
    }

    public void file(String name, byte[] content) throws IOException {
        write(new File(data, "files"), name, content);
    }

    public String reports() throws IOException {
        return read("reports.log");
    }

    public String logs() throws IOException {
        return read("logs.log");
    }

    private String read(String name) throws IOException {
        File file = new File(data, name);
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
    }

    static void write(File dir, String name, byte[] content) throws IOException {
        dir.mkdirs();
        FileOutputStream out = new FileOutputStream(new File(dir, name));
        out.write(content);
        out.close();
    }
}
