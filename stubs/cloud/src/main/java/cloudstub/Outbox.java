// Stand-in for the mail (and SMS) service the cloud sends through: each message is delivered as
// one file in the outbox directory, named <number>-<kind>-<recipient>.txt, with To and Subject
// lines, a blank line, the text, and a "Link: " line for the link it carries.
package cloudstub;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

final class Outbox {
    private final Path dir;
    private int count;

    Outbox(Path dir) throws IOException {
        this.dir = dir;
        Files.createDirectories(dir);
    }

    synchronized void send(String kind, String to, String subject, String text, String link) {
        String name = String.format("%04d-%s-%s.txt", ++count, kind, to.replaceAll("[^A-Za-z0-9@._+-]", "_"));
        String mail = "To: " + to + "\nSubject: " + subject + "\n\n" + text + "\n"
                + (link == null ? "" : "Link: " + link + "\n");
        try {
            Files.write(dir.resolve(name), mail.getBytes(StandardCharsets.UTF_8));
            System.out.println("outbox: " + name);
        } catch (IOException e) {
            System.out.println("outbox: cannot write " + name + ": " + e);
        }
    }
}
