/*
 * Escapes a whole string, or from an Appendable target returns another Appendable.
 */
package club.jalsavex.uilib.shadow.org.yaml.snakeyaml.external.com.google.gdata.util.common.base;

public interface Escaper {

    String escape(String string);

    Appendable escape(Appendable out);
}
