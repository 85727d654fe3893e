package club.jalsavex.uilib.shadow.org.yaml.snakeyaml.comments;

/**
 * Comment kinds; blank lines count as a kind of their own here.
 */
public enum CommentType {
    BLANK_LINE,
    BLOCK,
    IN_LINE // 行注释("key: value #注释"之类)
}
