package com.dorrizo.petterapps.music;

/**
 * One track of a playlist: the URL of its audio (also its key in the audio cache), its title,
 * description and track type.
 */
class AudioItem {
    final String url;
    final String title;
    final String description;
    final String type;

    AudioItem(String url, String title, String description, String type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
    }
}
