package lt.allevel.android.rp.remoteplayerlib.comm.model;

import androidx.lifecycle.MutableLiveData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Records each status and progress message that a SessionClient posts, in order: postValue merges
 * the values that the main thread has not yet taken, so observers alone can't see them all.
 */
public final class FeedRecorder {

    private FeedRecorder() {
    }

    /** Call before anything observes the client's feeds. */
    public static List<String> record(SessionClient client) {
        List<String> posts = Collections.synchronizedList(new ArrayList<>());
        client.statusFeed = new MutableLiveData<PlaylistLoadStatus>() {
            @Override
            public void postValue(PlaylistLoadStatus value) {
                posts.add(value.name());
                super.postValue(value);
            }
        };
        client.progressFeed = new MutableLiveData<PlaylistLoadProgress>() {
            @Override
            public void postValue(PlaylistLoadProgress value) {
                posts.add(value.completed + "/" + value.all + " " + value.progressMessage);
                super.postValue(value);
            }
        };
        return posts;
    }
}
