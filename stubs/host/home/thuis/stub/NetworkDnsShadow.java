// Stand-in for Android's per-network DNS under Robolectric: Network.openConnection asks the network
// for its addresses, which Robolectric can't answer, so this shadow asks the JVM's resolver instead.
package home.thuis.stub;

import android.net.Network;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;

@Implements(Network.class)
public class NetworkDnsShadow extends ShadowNetwork {
    @Implementation
    protected InetAddress[] getAllByName(String host) throws UnknownHostException { return InetAddress.getAllByName(host); }
}
