// Stand-in for the VPN device under Robolectric, whose VpnService.Builder cannot set up an
// interface: the address, route, DNS and excluded-app calls are accepted as they are, and
// establish() hands back a real descriptor (of a temporary file) in place of the TUN interface,
// whose detachFd gives its number (Robolectric cannot detach one).
// robolectric.properties lists it, so every run and test has it.
package stubs.vpn;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.io.IOException;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    @RealObject
    private VpnService.Builder builder;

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
        return builder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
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
