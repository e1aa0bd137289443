package ru.seltevo.bgbilling.server.api.max;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Содержит сообщение, которое нужно отправить в чат
 */
public class MaxSendMessage {

    //Список доступных форматов документа
    public static final String FORMAT_HTML = "html";
    /**
     * Allowed values for setFormat; the string is sent as given.
     */
    public static final String FORMAT_MARKDOWN = "markdown";

    //Список доступных полей объекта
    private static final String TEXT_FIELD="text";
    /**
     * Field names are constants so that each JsonProperty key is written in one place.
     */
    private static final String FORMAT_FIELD="format";
    private static final String ATTACHMENTS_FIELD="attachments";

    /**
     * Текст сообщения
     */
    @JsonProperty(TEXT_FIELD)
    private String text = null;
    /**
     * Stays null until addAttachment or setAttachments is called.
     */
    @JsonProperty(ATTACHMENTS_FIELD)
    private List<Object> attachments = null ;
    @JsonProperty(FORMAT_FIELD)
    private String format = null ;

    /**
     * Задает текст сообщения
     * @param text текст сообщения
     */
    public MaxSendMessage setText(String text) {
        this.text = text;
        return this;
    }

    /**
     * Задает формат документа
     * @param format FORMAT_HTML или FORMAT_MARKDOWN
     */
    public MaxSendMessage setFormat(String format) {
        this.format = format;
        return this;
    }

    /**
     * Добавляет аттачмент (вложение) в сообщение
     * @param attachment определение вложения для обработки в мессенджере (ссылка на файл, метод API)
     */
    public MaxSendMessage addAttachment(Object attachment) {
        // Creates the list on the first call. Later calls append to the same list, including a
        // list passed to setAttachments, so that list must accept add.
        this.attachments = Optional.ofNullable(this.attachments).orElseGet(ArrayList::new);
        attachments.add(attachment);
        return this;
    }

    /**
     * Определяет список вложений в сообщение
     * @param attachments список вложений для обработки в мессенджере
     */
    public MaxSendMessage setAttachments(List<Object> attachments) {
        // Stores the list as given, not a copy. Passing null makes the next addAttachment start a
        // new list.
        this.attachments = attachments;
        return this;
    }
}
