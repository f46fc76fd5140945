package ZallaTia.Common.Component;

/**
 * An action executed by components.
 */
public interface Action {
}
