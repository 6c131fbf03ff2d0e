package kd.bos.entity.report;

/**
 * Receives a data plugin's progress, in percent.
 */
public interface IProgressRecorder {

	/**
	 * A percent value, where 0 means none done and 100 means all done.
	 */
	void setProgress(int percent);
}
