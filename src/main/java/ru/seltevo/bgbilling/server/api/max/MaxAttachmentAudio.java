/*
 * Audio attachment bean; its constructor sets the type to "audio", and it maps a media payload and
 * a transcription string to JSON, with setters that return this.
 */
package ru.seltevo.bgbilling.server.api.max;

import com.fasterxml.jackson.annotation.JsonProperty;

public class MaxAttachmentAudio
    extends MaxAttachment
{
    @JsonProperty("payload")
    private MaxAttachmentPayloadMedia payload;

    @JsonProperty("transcription")
    private String transcription;

    public MaxAttachmentAudio()
    {
        // Setting the type in the constructor means every new instance carries "audio" without the
        // caller setting it.
        setType("audio");
    }

    public MaxAttachmentPayloadMedia getPayload()
    {
        return payload;
    }

    public String getTranscription()
    {
        return transcription;
    }

    public MaxAttachmentAudio setPayload(MaxAttachmentPayloadMedia payload)
    {
        this.payload = payload;
        return this;
    }

    public MaxAttachmentAudio setTranscription(String transcription)
    {
        this.transcription = transcription;
        return this;
    }
}
