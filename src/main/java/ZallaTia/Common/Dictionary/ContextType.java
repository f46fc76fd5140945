package ZallaTia.Common.Dictionary;

/**
 * Kind of a translated text.
 */
public enum ContextType {
	Error, UserMessage
}
