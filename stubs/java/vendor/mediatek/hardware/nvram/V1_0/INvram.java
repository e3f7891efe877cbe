// Stand-in for the board's NVRAM HAL service (vendor.mediatek.hardware.nvram@1.0), which only
// the device has. It reads the named file from this machine's disk. The packaged jar leaves it
// out, so on the board the vendor's own class is used.
package vendor.mediatek.hardware.nvram.V1_0;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public interface INvram {

    static INvram getService() {
        return (filename, size) -> {
            byte[] data = new byte[size];
            int read = 0;
            try (InputStream in = new FileInputStream(filename)) {
                int n;
                while (read < size && (n = in.read(data, read, size - read)) > 0) {
                    read += n;
                }
            }
            // Two hex characters a byte, as the HAL gives them
            StringBuilder hex = new StringBuilder();
            for (int i = 0; i < read; i++) {
                hex.append(String.format("%02x", data[i] & 0xff));
            }
            return hex.toString();
        };
    }

    String readFileByName(String filename, int size) throws IOException;
}
