// Raises the class-file version limit in Quasar's shaded ASM ClassReader (bipush 52; if_icmple)
// to 127, so that Quasar can read Java 17 class files while it instruments. See ../shared/HOST.md.
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Copies the jar named by the first argument to the path in the second, entry by entry, changing
 * bytes only inside the shaded ClassReader.
 */
public class PatchQuasar {
    private static final String CLASS_READER = "co/paralleluniverse/asm/ClassReader.class";

    public static void main(String[] args) throws Exception {
        Path in = Paths.get(args[0]);
        Path out = Paths.get(args[1]);
        int patched = 0;
        try (ZipFile zip = new ZipFile(in.toFile());
             ZipOutputStream zos = new ZipOutputStream(Files.newOutputStream(out))) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                byte[] bytes;
                try (InputStream is = zip.getInputStream(entry)) {
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    is.transferTo(bos);
                    bytes = bos.toByteArray();
                }
                if (entry.getName().equals(CLASS_READER)) {
                    // The loop stops two bytes before the end, so reading the three-byte pattern
                    // never runs past the array.
                    for (int i = 0; i + 2 < bytes.length; i++) {
                        // Java bytes are signed, so 0xa4 (164) is masked before it is compared,
                        // while 0x10 and 52 fit a byte as they are; every match is patched, not
                        // just the first.
                        if (bytes[i] == 0x10 && bytes[i + 1] == 52 && (bytes[i + 2] & 0xff) == 0xa4) {
                            // 127 is the largest operand bipush can push; Java 17 class files have
                            // major version 61, which lies between 52 and 127.
                            bytes[i + 1] = 127;
                            patched++;
                        }
                    }
                }
                // A fresh entry with only the name carries none of the original sizes or CRC,
                // which the patched bytes would no longer match.
                zos.putNextEntry(new ZipEntry(entry.getName()));
                zos.write(bytes);
                zos.closeEntry();
            }
        }
        // With no match the run fails by exception, though the output jar has already been written
        // and closed by then.
        if (patched == 0) {
            throw new IllegalStateException("class version check not found in " + CLASS_READER);
        }
        System.out.println("patched " + patched + " version check(s) in " + out);
    }
}
