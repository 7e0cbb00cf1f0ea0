// Stand-in for the maker's NFC library, which is not served: the application object that keeps
// the last tapped Tag, written from its callers.
package fmt.NFC;

import android.app.Application;
import android.nfc.Tag;

public class DataDevice extends Application {

    private volatile Tag tag;

    public void setTag(Tag tag) {
        this.tag = tag;
    }

    public Tag getTag() {
        return tag;
    }

    /** True only when a simulated key stands behind the transport's Tag. */
    public static boolean isConnected(DataDevice device, CardTransport transport) {
        return transport != null && SimulatedKey.find(transport.getTag()) != null;
    }
}
