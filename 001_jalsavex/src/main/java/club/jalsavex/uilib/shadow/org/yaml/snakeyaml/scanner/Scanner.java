/*
 * Token source that can test, peek at or take the next token, and reset its document index; the
 * one-ID checkToken wraps its argument in an array for the varargs form.
 */
package club.jalsavex.uilib.shadow.org.yaml.snakeyaml.scanner;

import club.jalsavex.uilib.shadow.org.yaml.snakeyaml.tokens.Token;

public interface Scanner {
    boolean checkToken(Token.ID... choices);

    default boolean checkToken(Token.ID choice) {
        return checkToken(new Token.ID[]{choice});
    }

    Token peekToken();

    Token getToken();

    void resetDocumentIndex();
}
