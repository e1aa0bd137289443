/*
 * Servlet handler that routes external REST requests to dynamically loaded CustomApi classes, or
 * to the kernel WebApi when an operation parameter is present. handle parses the path, installs a
 * ServerContext for the module on the thread, finds the class whose CustomApiClass name matches
 * the path, picks a method by CustomApiMethod name and HTTP verb, passes it the request body and
 * writes any non-null result. The previous ThreadContext is restored and the ServerContext
 * destroyed after each request; an exception during handling becomes HTTP 500.
 */
package ru.seltevo.bgbilling.server.api.rest;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.container.ws.server.DynamicJaxWsHandler;
import ru.seltevo.bgbilling.kernel.container.ws.server.ModuleKey;
import ru.seltevo.bgbilling.kernel.dynamic.server.DynamicClassManager;
import ru.seltevo.bgbilling.kernel.dynamic.server.dao.DynamicCodeDao;
import ru.seltevo.bgbilling.kernel.server.bean.enums.KernelSetupKeys;
import ru.seltevo.bgbilling.server.api.webapi.WebApi;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;
import ru.seltevo.common.worker.ThreadContext;

public class CustomRestApiHandler extends DynamicJaxWsHandler {

    /**
     * Routing data for one request; when operation is non-blank only isDefaultWebOperation is set
     * and the other fields keep their defaults.
     */
    private final static class RequestInfo {
        boolean isDefaultWebOperation;
        String[] path;
        int moduleId;
        String httpMethod;
        String classAnnotationValue;
        String methodAnnotationValue;

        RequestInfo(HttpServletRequest request ) throws BGException {
            isDefaultWebOperation = Utils.notBlankString(request.getParameter("operation"));
            if (!isDefaultWebOperation) {
                // The leading slash yields an empty first part, so /api/7/orders/list splits into
                // five parts: empty, api, 7, orders, list; index 2 is the module, 3 the class
                // name, 4 the method name.
                path = request.getPathInfo().split("/");
                //ожидаемая структура пути: /*/{module_id}/{class}/{method}
                if (path.length < 5) {
                    throw new BGException("Не переданы обязательные параметры");
                }
                // Parsed with Utils.parseInt, passing 0 as the default.
                moduleId = Utils.parseInt(path[2], 0);
                httpMethod = request.getMethod();
                classAnnotationValue = path[3]; //get from pathInfo
                methodAnnotationValue = path[4]; //get from pathInfo
            }
        }
    }

    private static final Logger log = LogManager.getLogger();

    public CustomRestApiHandler(ServletContext servletContext ) throws BGException
    {
        super(servletContext);
    }

    //Входящая точка обработки REST запросов от внешних систем
    @Override
    public boolean handle(HttpServletRequest request, HttpServletResponse response){
        //контекст для сервиса
        ThreadContext parentContext = ThreadContext.get();
        // Stays null on the operation path, so finally destroys a context only when one was
        // created here.
        ServerContext serverContext = null;
        try {
            //информация о запросе
            RequestInfo requestInfo = new RequestInfo(request);

            // A non-blank operation parameter skips custom classes entirely, and its true or false
            // result is returned unchanged.
            if(requestInfo.isDefaultWebOperation){
                //если параметр operation указан, то используется ядерный механизм webOperations
                return invokeDefaultWebOperation(request, response);
            }

            //иначе переходим к выполнению запроса от внешней системы 
            serverContext = new ServerContext(Setup.getSetup(), requestInfo.moduleId, /*user_id*/0);
            // Set on the thread before any implementation code runs; the context was built with
            // user id 0.
            ThreadContext.set(serverContext);

            //определяем класс имплементации по аннотации CustomApiClass
            CustomApi customApiImplementationClassInstance = defineImplementationClass(
                    requestInfo.classAnnotationValue, request, response, serverContext);

            //определяем метод имплементации по аннотации CustomApiMethod
            Method customApiImplementationMethod = defineImplementationMethod(
                    customApiImplementationClassInstance, requestInfo);

           //метод implementationMethod вызываем
           invokeMethod(customApiImplementationClassInstance, customApiImplementationMethod, request, response);

           //обработка завершена на этом
           return true;
       } catch (Exception ex){
          // Any exception from parsing, lookup or invocation is logged and sent as status 500 with
          // the exception message; handle still returns true.
          logError(ex);
          try {
            response.sendError(500, ex.getMessage());
          } catch (IOException exc) {
            throw new RuntimeException(exc);
          }
       } finally {
            // Restoring parentContext keeps this request's context from remaining on the thread
            // afterwards.
            if(serverContext != null){
                serverContext.destroy();
            }
            ThreadContext.set(parentContext);
       }
       return true;
    }

    private CustomApi defineImplementationClass(String classAnnotationValue,
        HttpServletRequest request, HttpServletResponse response, ServerContext serverContext) throws Exception {
        
        // When the API_REST_ENABLE setup key is false, a warning is logged and null is returned.
        if(!Setup.getSetup().getBoolean(KernelSetupKeys.API_REST_ENABLE)){
            log.warn("!!! REST API DISABLE !!! (" + KernelSetupKeys.API_REST_ENABLE.getName()+"=false)");
            return null;
        }

        log.debug("Define custom rest api annotation name at: {}", classAnnotationValue);

        Class<?> implementation = null;
        // Candidates are the actual CustomApi classes listed by DynamicCodeDao, loaded through
        // DynamicClassManager; a class qualifies when its CustomApiClass name equals the segment
        // exactly. The break leaves only the annotation loop, so a later matching class replaces
        // an earlier one.
        for( String className : new DynamicCodeDao( serverContext.getConnection()).getActualClassesByInterface( CustomApi.class.getName() ) ){
            Class<?> clazz = DynamicClassManager.getInstance().loadClass( className );
            for(Annotation annotation: clazz.getAnnotations()) {
                if(annotation instanceof CustomApiClass) {
                    CustomApiClass customApiClass = (CustomApiClass) annotation;
                    if(customApiClass.name().equals(classAnnotationValue)){
                        implementation =  clazz;
                        break;
                    }
                }
            }
        }

        // No matching class, including when none are registered, raises a BGException and so a 500
        // from handle.
        if(implementation == null){
            throw new BGException("Class not found for classAnnotationValue: "+classAnnotationValue);
        }
        
        // The implementation must declare a constructor taking request, response, ServerContext
        // and Setup in that order; a missing or throwing constructor is wrapped in BGException.
        try
        {
            //инстанцируем реализованный объект с параметрами преднастроек
            return (CustomApi) implementation
                    .getDeclaredConstructor(HttpServletRequest.class,
                        HttpServletResponse.class,
                        ServerContext.class,
                        Setup.class)
                    .newInstance(request, response, serverContext, serverContext.getSetup());
        }
        catch ( Exception e )
        {
            throw new BGException(e);
        }
    }

    /**
     * Only methods declared on the class itself are scanned. Among those whose CustomApiMethod
     * name equals the segment, one whose method value equals the HTTP verb is taken; otherwise the
     * first name match seen is used. With list for GET and list for POST, a POST request picks the
     * POST one. No name match returns null.
     */
    private Method defineImplementationMethod(CustomApi implementationClassInstance, RequestInfo requestInfo) {
        log.debug("Define method identifier at: {}", requestInfo.methodAnnotationValue);

        //определение метода по аннотации CustomApiMethod
        Method implementationMethod = null;
        for ( Method method: implementationClassInstance.getClass().getDeclaredMethods() ) {
            CustomApiMethod implementationMethodAnnotation = method.getAnnotation(CustomApiMethod.class);
            // проверяем CustomApiMethod
            if (implementationMethodAnnotation != null
                    && requestInfo.methodAnnotationValue.equals(implementationMethodAnnotation.name())) {
                if (implementationMethodAnnotation.method() != null
                        && implementationMethodAnnotation.method().equals(requestInfo.httpMethod)) {
                    //нашли метод с нужным методом запроса
                    implementationMethod = method;
                } else {
                    //если не удастся найти метод с нужным методом запроса, то берем первый попавшийся
                    if (implementationMethod == null) {
                        implementationMethod = method;
                    }
                }
            }
        }
        return implementationMethod;
    }

    /**
     * The operation value must name a public no-argument WebApi method; its data map is written
     * only when not empty.
     */
    private boolean invokeDefaultWebOperation(HttpServletRequest request, HttpServletResponse response) {
        //ядерная фича запуска web операций
        WebApi webApi = new WebApi(request);
        String operation = request.getParameter("operation");
        try {
            Method webApiMethod = webApi.getClass().getMethod(operation);
            webApiMethod.invoke(webApi);
            Map<String,Object> dataMap = webApi.getDataMap();
            if(!dataMap.isEmpty()){
                processResponse(dataMap, request, response);
            }
            return true;
        } catch(IllegalAccessException | InvocationTargetException | NoSuchMethodException | IOException e){
            // Reflection or write failures record error code 4 with the operation name put in
            // place of {1}, and false is returned.
            webApi.setError(4,
                "M\u0435\u0442\u043e\u0434 '{1}' \u043d\u0435 \u043d\u0430\u0439\u0434\u0435\u043d".replace("{1}",
                    operation));
        }
        return false;
    }

    private void invokeMethod(CustomApi implementationClass, Method method,
        HttpServletRequest request, HttpServletResponse response) throws IOException, BGException {
        try {
            String requestBody = getBody(request);

            //определяем данные из реквеста
            Class<?>[] methodParameters = method.getParameterTypes();
            // Only the first parameter is ever filled, so a method without one is rejected.
            if(methodParameters.length == 0){
                throw new BGException("У метода обработки нет ни одного входящего параметра");
            }
            Class<?> methodParameter = methodParameters[0];

            Object responseData;
            // isAssignableFrom holds for String and its supertypes such as Object, so those get
            // the raw body; JSONObject parameters get it parsed by org.json; any other type is
            // bound by Jackson through mapTo.
            if(methodParameter.isAssignableFrom(String.class)){
                responseData =  method.invoke(implementationClass, requestBody);
            } else if(methodParameter.isAssignableFrom(JSONObject.class)){
                responseData = method.invoke(implementationClass, new JSONObject(requestBody));
            } else{
                //преобразование входных данных в объект
                responseData = method.invoke(implementationClass, mapTo(requestBody, methodParameter));
            }

            //ответ
            if(responseData != null){
                // A null return, including from a void method, writes nothing.
                processResponse(responseData, request, response);
            }
        } catch(InvocationTargetException | IllegalAccessException e){
            throw new BGException(e);
        }
    }

    /**
     * Reads the whole body as UTF-8 in 4096-character chunks, whatever charset the request
     * declares; an empty body gives an empty string.
     */
    private String getBody(HttpServletRequest request) throws BGException {
        try {
            //чтение тела
            BufferedReader reader = new BufferedReader(new InputStreamReader(request.getInputStream(), StandardCharsets.UTF_8));
            StringBuilder requestBody = new StringBuilder();
            try {
                char[] buf = new char[4096];
                int n;
                while((n = reader.read(buf)) != -1){
                    requestBody.append(buf, 0, n);
                }
            } finally {
                reader.close();
            }
            return requestBody.toString();
        } catch(IOException ex) {
            throw new BGException(ex);
        }
    }
    /**
     * Общий преобразователь входных данных в объект
     * @param requestBody - строка, полученная от API
     * @param type        - класс, в который преобразуются данные
     * @return объект типа type
     */
    private <T> T mapTo(String requestBody, Class<T> type) throws BGException {
        try {
            log.debug("Try mapping requestBody to class type = "+ type.getName());
            // A default ObjectMapper is built per call, so a JSON property unknown to the target
            // type fails with a BGException.
            ObjectMapper mapper = new ObjectMapper();
            return mapper.readValue(requestBody, type);
        } catch (JsonProcessingException e) {
            throw new BGException(e);
        }
    }
    
    /**
     * Вывод ответа на запрос
     * @param responseData - данные ответа
     * @param request - запрос
     * @param response - ответ
     */
    private void processResponse(Object responseData, HttpServletRequest request, HttpServletResponse response) throws IOException {
        //результат 
        response.setCharacterEncoding("UTF-8");
        // Encoding and content type are set before getWriter, since the servlet API applies the
        // charset only to a writer not yet obtained.
        setContentType(request, response);
        BufferedWriter bw = new BufferedWriter(response.getWriter());
        try {
            // The output is responseData.toString(), so a JSONObject gives JSON text; closing the
            // BufferedWriter also closes the response writer.
            bw.write(responseData.toString());
        } finally {
            bw.close();
        }
    }

    /**
     * Выставление типа содержимого
     * @param request - запрос
     * @param response - ответ, в котором выставляется тип
     */
    private void setContentType(HttpServletRequest request, HttpServletResponse response) {
        // The type follows the request, not the data: a multipart/form-data request gets
        // text/plain, any other, including one without the header, gets application/json.
        String type = request.getHeader("Content-Type");
        boolean isMultipart = type != null && type.startsWith("multipart/form-data");
        response.setContentType((isMultipart ? "text/plain" : "application/json") + "; charset=UTF-8");
    }
    @Override
    protected Class<?> findEndpointClass(ModuleKey moduleKey)
    {
        // No endpoint class is supplied; implementations are found per request in handle by
        // annotation.
        return null;
    }
  
    @Override
    protected String getUrlPatternName(ModuleKey moduleKey, Class<?> implementorClass)
    {
        return null;
    }
}
