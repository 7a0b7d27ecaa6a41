/*
 * Holds a user ID with that user's list of stream names; the fields are package-visible and also
 * exposed through getters.
 */
package co.evtebex.transport;

import java.util.List;

public interface WSMessages {
	
	class VideoStreams {
        Long userID;
        List<String> streams;

        public VideoStreams(Long userID, List<String> streams) {
            this.userID = userID;
            this.streams = streams;
        }

        public List<String> getStreams() {
            return streams;
        }

        public Long getUserID() {
            return userID;
        }
    }

}
