/*
 * Keeps the application context in a static field once Spring hands it to this bean. After that,
 * any code can fetch beans by type without injection.
 */
package top.ellenor.springboot.tools;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Holds the application context; registered by META-INF/spring.factories.
 */
public class SpringUtil implements ApplicationContextAware {

    /**
     * The field is static, so it is shared across contexts and the last context set wins.
     */
    private static ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext context) throws BeansException {
        applicationContext = context;
    }

    public static <T> T getBean(Class<T> clazz) {
        // This throws NullPointerException before the context is set. Spring throws when no bean,
        // or more than one bean, has the type.
        return applicationContext.getBean(clazz);
    }

}
