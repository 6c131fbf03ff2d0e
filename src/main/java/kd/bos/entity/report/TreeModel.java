package kd.bos.entity.report;

import java.io.Serializable;

/**
 * The tree state of a tree report page, kept in the report cache.
 */
public class TreeModel implements Serializable {

	/**
	 * Kept at 1; changing it stops cached tree state from being read back.
	 */
	private static final long serialVersionUID = 1L;
}
