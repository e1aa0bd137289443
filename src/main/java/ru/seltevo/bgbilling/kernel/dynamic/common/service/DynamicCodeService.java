/*
 * Declares the web service that clients use to list, read, write, delete and compile dynamic code,
 * to manage compilation exclusions and to keep user templates. Every method can throw BGException,
 * and @WebParam fixes each parameter's name in the service binding.
 */
package ru.seltevo.bgbilling.kernel.dynamic.common.service;

import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.dynamic.common.bean.DynamicClass;
import ru.seltevo.bgbilling.kernel.dynamic.common.bean.DynamicSourceData;
import ru.seltevo.bgbilling.kernel.dynamic.common.templates.CustomTemplate;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;

import jakarta.jws.WebParam;
import jakarta.jws.WebService;

/**
 * Динамический код: исходники, компиляция, исключения из компиляции и пользовательские шаблоны.
 */
@WebService
public interface DynamicCodeService
{
    /**
     * The library panel passes this list to DynamicCodeTree.recreateTree.
     */
    public List<DynamicClass> getDynamicClasses() throws BGException;

    public String getClassSource( @WebParam(name = "className") String className ) throws BGException;

    /**
     * The client uses this both to save edits and to create a new class from a generated skeleton.
     */
    public void updateClassSource( @WebParam(name = "className") String className, @WebParam(name = "source") String source ) throws BGException;

    public void deleteClass( @WebParam(name = "className") String className ) throws BGException;

    /**
     * Компиляция перечисленных классов; пустой список - всех исходников, кроме исключённых.
     */
    public void compile( @WebParam(name = "classNames") List<String> classNames ) throws BGException;

    /**
     * Скомпилированный класс в Base64 для загрузки на клиенте.
     */
    public DynamicSourceData getSourceData( @WebParam(name = "className") String className ) throws BGException;

    /**
     * Takes an interface name and returns class names only.
     */
    public List<String> getActualClassesByInterface( @WebParam(name = "interfaceName") String interfaceName ) throws BGException;

    /**
     * Исключения из компиляции: "class::имя" и "package::имя".
     */
    public List<String> getExcludeCompilationResources() throws BGException;

    public void updateExcludeCompilationResources( @WebParam(name = "resources") List<String> resources ) throws BGException;

    /**
     * The template panel passes a null page and reads getList from the result.
     */
    public SearchResult<CustomTemplate> getTemplateList( @WebParam(name = "page") Page page ) throws BGException;

    public CustomTemplate getTemplateById( @WebParam(name = "id") int id ) throws BGException;

    public void updateTemplate( @WebParam(name = "template") CustomTemplate template ) throws BGException;

    public void deleteTemplate( @WebParam(name = "id") int id ) throws BGException;
}
