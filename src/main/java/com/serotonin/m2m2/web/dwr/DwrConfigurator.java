/*
 * Registers with DWR at startup everything the pages call. Converters marshal the message classes
 * and the classes modules name as beans. Each publisher definition gets one creator that exposes
 * its DWR class to JavaScript under its simple name, plus a permission filter on that class. Each
 * DWR class's public methods are also scanned so the published-point types they accept are
 * converted as beans.
 */
package com.serotonin.m2m2.web.dwr;

import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import org.directwebremoting.AjaxFilter;
import org.directwebremoting.Container;
import org.directwebremoting.convert.BeanConverter;
import org.directwebremoting.create.NewCreator;
import org.directwebremoting.extend.AjaxFilterManager;
import org.directwebremoting.extend.Configurator;
import org.directwebremoting.extend.ConverterManager;
import org.directwebremoting.extend.CreatorManager;

import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.i18n.ProcessMessage;
import com.serotonin.m2m2.i18n.ProcessResult;
import com.serotonin.m2m2.i18n.TranslatableMessage;
import com.serotonin.m2m2.module.DwrConversionDefinition;
import com.serotonin.m2m2.module.ModuleRegistry;
import com.serotonin.m2m2.module.PublisherDefinition;
import com.serotonin.m2m2.vo.User;
import com.serotonin.m2m2.vo.publish.PublishedPointVO;
import com.serotonin.m2m2.web.dwr.util.DwrPermission;

/**
 * DWR's configuration: each publisher definition's DWR class under its simple name, the classes that modules'
 * DwrConversionDefinitions name as beans, and a filter that lets a call through only to a method marked
 * DwrPermission, by a logged-in user (an admin when it says so).
 */
public class DwrConfigurator implements Configurator {
    @Override
    public void configure(Container container) {
        // All three managers come from DWR's container, and everything below registers into them.
        CreatorManager creators = container.getBean(CreatorManager.class);
        ConverterManager converters = container.getBean(ConverterManager.class);
        AjaxFilterManager filters = container.getBean(AjaxFilterManager.class);

        for (Class<?> c : new Class<?>[] { ProcessResult.class, ProcessMessage.class, TranslatableMessage.class })
            converters.addConverter(c.getName(), new BeanConverter());
        for (DwrConversionDefinition def : ModuleRegistry.getDefinitions(DwrConversionDefinition.class)) {
            for (Class<?> c : def.getConversions())
                converters.addConverter(c.getName(), new BeanConverter());
        }
        for (PublisherDefinition def : ModuleRegistry.getDefinitions(PublisherDefinition.class)) {
            Class<?> dwrClass = def.getDwrClass();
            NewCreator creator = new NewCreator();
            creator.setClass(dwrClass.getName());
            // The script name is the simple name, so two DWR classes sharing a simple name would
            // share one script name.
            creator.setJavascript(dwrClass.getSimpleName());
            creators.addCreator(creator);
            // The filter is bound to the same script name, so every call on the class passes
            // through PERMISSION_FILTER.
            filters.addAjaxFilter(PERMISSION_FILTER, dwrClass.getSimpleName());
            // The points a publisher's edit calls take are converted as beans.
            for (Method m : dwrClass.getMethods()) {
                // A generic parameter contributes its first type argument, so List<XPointVO>
                // yields XPointVO; a plain class parameter is checked as it is.
                for (Type t : m.getGenericParameterTypes()) {
                    if (t instanceof ParameterizedType)
                        t = ((ParameterizedType) t).getActualTypeArguments()[0];
                    if (t instanceof Class && PublishedPointVO.class.isAssignableFrom((Class<?>) t))
                        converters.addConverter(((Class<?>) t).getName(), new BeanConverter());
                }
            }
        }
    }

    /**
     * Rejects a call unless the method carries DwrPermission, a user is logged in and, when
     * admin() is true, that user is an admin. An unannotated public method is refused even for an
     * admin.
     */
    private static final AjaxFilter PERMISSION_FILTER = (object, method, params, chain) -> {
        DwrPermission permission = method.getAnnotation(DwrPermission.class);
        User user = Common.getUser();
        if (permission == null || user == null || (permission.admin() && !user.isAdmin()))
            throw new SecurityException("Permission denied for " + method.getName());
        // Only an allowed call reaches the next filter or the method itself.
        return chain.doFilter(object, method, params);
    };
}
