// Stand-in for the host program's class: a plain replacement with only the members the project calls.
package net.minecraft.client.resources.data;

public interface IMetadataSection {
}
