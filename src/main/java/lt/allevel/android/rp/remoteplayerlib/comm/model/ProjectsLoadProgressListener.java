/*
 * Callback pair that receives either the parsed local projects list or the failure.
 */
package lt.allevel.android.rp.remoteplayerlib.comm.model;

public interface ProjectsLoadProgressListener {

	void onProjectsListLoaded(LocalProjectsList projects);
	void onProjectsListLoadError(Throwable e);

}
