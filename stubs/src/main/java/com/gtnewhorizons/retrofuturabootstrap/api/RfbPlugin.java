// Stand-in for the host program's class: a plain replacement with only the members the project calls.
package com.gtnewhorizons.retrofuturabootstrap.api;

public interface RfbPlugin {
    default RfbClassTransformer[] makeEarlyTransformers() { return new RfbClassTransformer[0]; }
}
