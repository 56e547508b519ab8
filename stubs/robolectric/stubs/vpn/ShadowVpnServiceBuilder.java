// Stand-in for the VPN device under Robolectric, whose VpnService.Builder cannot set up an
// interface: the address, route, DNS and excluded-app calls are accepted as they are, and
// establish() hands back a real descriptor (of a temporary file) in place of the TUN interface,
// whose detachFd gives its number (Robolectric cannot detach one). Like Android, it gives none
// while the app holds no VPN consent (VpnService.prepare answers with an Intent). Like a device,
// it keeps the apps that the interface it set up excludes.
// robolectric.properties lists it, so every run and test has it.
package stubs.vpn;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    /** The apps that the last interface set up excludes from the VPN. */
    public static volatile List<String> excluded = new ArrayList<>();

    @RealObject
    private VpnService.Builder builder;
    private final List<String> disallowed = new ArrayList<>();

    /**
     * Arguments are ignored here, unlike Android, which rejects an invalid address or prefix
     * length with IllegalArgumentException.
     */
    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        return builder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) {
        disallowed.add(packageName);
        return builder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null) {
            return null;
        }
        excluded = new ArrayList<>(disallowed);
        File tun = File.createTempFile("tun", null);
        tun.deleteOnExit();
        ParcelFileDescriptor pfd = ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
        return new ParcelFileDescriptor(pfd) {
            @Override
            public int detachFd() {
                return pfd.getFd();
            }
        };
    }
}
