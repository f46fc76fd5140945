package ZallaTia.Common.Files;

/**
 * Item shown in a content panel.
 */
public interface IContentItem {
}
