package io.solsatec.sfa.bg

import io.solsatec.libbox.PlatformInterface
import io.solsatec.libbox.TunOptions

/** The engine's platform, with defaults for what an implementation without a VPN leaves out. */
interface PlatformInterfaceWrapper : PlatformInterface {

    override fun openTun(options: TunOptions): Int {
        // error() throws IllegalStateException, so the engine gets a failure instead of a
        // descriptor.
        error("invalid argument: no VPN to open a TUN on")
    }
}
