package ru.seltevo.bgbilling.server.api.rest;

/**
 * Реализация пользовательского REST API (класс динамического кода с {@link CustomApiClass}).
 * Реализация объявляет конструктор (HttpServletRequest, HttpServletResponse, ServerContext, Setup),
 * а методы обработки - {@link CustomApiMethod} с одним параметром: String, JSONObject или класс тела запроса (JSON).
 */
public interface CustomApi
{
}
