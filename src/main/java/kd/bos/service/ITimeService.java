package kd.bos.service;

/**
 * The time service a page may register in its model's services map.
 */
public interface ITimeService {
}
