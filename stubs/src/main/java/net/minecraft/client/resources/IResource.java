// Stand-in for the host program's class: a plain replacement with only the members the project calls.
package net.minecraft.client.resources;

import java.io.InputStream;

public interface IResource {
    InputStream func_110527_b();
}
