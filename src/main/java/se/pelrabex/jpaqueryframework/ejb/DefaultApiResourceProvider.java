/*
 * Builds a tree of API resources once, in the constructor, from every class in a package that
 * carries @ApiNode, and then looks up top-level resources by name. Each class is instantiated
 * through its no-argument constructor, wrapped in a tree node and filed in a map under its entity
 * type, which is the first type argument of AbstractApiResource. A second pass hangs each node
 * under the first node filed for its parent entity type, or under the unnamed root when it has
 * none. A class that is neither a SimpleApiResource nor a CompoundApiResource, or that cannot be
 * instantiated, stops construction with an exception.
 */
package se.pelrabex.jpaqueryframework.ejb;

import jakarta.ws.rs.core.MultivaluedHashMap;
import jakarta.ws.rs.core.MultivaluedMap;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.reflections.Reflections;

import se.pelrabex.jpaqueryframework.ejb.annotations.ApiNode;
import se.pelrabex.jpaqueryframework.ejb.apitree.ApiTreeNode;
import se.pelrabex.jpaqueryframework.ejb.apitree.CompoundResourceApiTreeNode;
import se.pelrabex.jpaqueryframework.ejb.apitree.SimpleResourceApiTreeNode;

public class DefaultApiResourceProvider implements ApiResourceProvider {

    /**
     * Placeholder root with no resource of its own; get() searches only its direct children.
     */
    private final SimpleResourceApiTreeNode<?> resourceRoot = new SimpleResourceApiTreeNode<>("root", null);
    /**
     * Null when the one-argument constructor is used.
     */
    private final String defaultRequiredRole;

    private final Logger logger = Logger.getLogger(DefaultApiResourceProvider.class.getName());

    public DefaultApiResourceProvider(String packageName) {
        this(packageName, null);
    }

    public DefaultApiResourceProvider(String packageName, String defaultRequiredRole) {
        this.defaultRequiredRole = defaultRequiredRole;
        Reflections reflections = new Reflections(packageName);
        MultivaluedMap<Class<?>, ApiTreeNode> apiMap = new MultivaluedHashMap<>();
        // Every annotated class is checked before any is instantiated, so an unsupported class
        // fails construction before any resource object is created.
        Set<Class<?>> types = reflections.getTypesAnnotatedWith(ApiNode.class).stream().<Class<?>>map(clazz -> {
            if (SimpleApiResource.class.isAssignableFrom(clazz)) {
                logger.info("Loading API resource: " + clazz.getSimpleName());
                return clazz;
            } else if (CompoundApiResource.class.isAssignableFrom(clazz)) {
                logger.info("Loading API resource: " + clazz.getSimpleName());
                return clazz;
            } else {
                throw new IllegalArgumentException("Class " + clazz.getName()
                        + " does not implement SimpleApiResource<?> or CompoundApiResource");
            }
        }).collect(Collectors.toSet());
        // The set has no fixed order, so when one entity type has several resources their order in
        // the map, and which one comes first, is not fixed.
        types.forEach(aClass -> register(aClass, apiMap));
        // wire nodes by previously populated apiMap
        apiMap.values().forEach(entryList -> {
            entryList.forEach(entry -> {
                Class<?> parentType = entry.getParentEntityType();
                if (parentType != null) {
                    // The parent entity type must have a registered node of its own; if it has
                    // several, the first one in its list becomes the parent.
                    ApiTreeNode parentNode = apiMap.getFirst(parentType);
                    parentNode.addChild(entry);
                } else {
                    // root entry
                    add(entry);
                }
            });
        });
    }


    @Override
    public void add(ApiTreeNode node) {
        resourceRoot.addChild(node);
    }

    @Override
    public ApiTreeNode get(String name) {
        // Only top-level resources are found; a name that exists only deeper in the tree throws
        // NoSuchElementException.
        return resourceRoot.getChildBy(name).orElseThrow(
            () -> new NoSuchElementException(name + " is not an API resource")
        );
    }

    @Override
    public String getDefaultRequiredRole() {
        return defaultRequiredRole;
    }

    private void register(Class<?> apiResourceClass, MultivaluedMap<Class<?>, ApiTreeNode> apiMap) {
        if (apiResourceClass.isAnnotationPresent(ApiNode.class)) {
            try {
                String name = apiResourceClass.getAnnotation(ApiNode.class).value();
                ApiTreeNode apiTreeNode;
                Class<?> genericClass;
                if (SimpleApiResource.class.isAssignableFrom(apiResourceClass)) {
                    // Needs an accessible no-argument constructor; reflection failures are
                    // rethrown below as an unchecked RuntimeException.
                    SimpleApiResource<?> apiResource = (SimpleApiResource<?>) apiResourceClass.getDeclaredConstructor().newInstance();
                    genericClass = getGenericTypeArgument(apiResourceClass);
                    apiTreeNode = createApiTreeNode(name, apiResource);
                    apiResource.setName(name);
                } else if (CompoundApiResource.class.isAssignableFrom(apiResourceClass)) {
                    CompoundApiResource apiResource = (CompoundApiResource) apiResourceClass.getDeclaredConstructor().newInstance();
                    // A compound resource is filed under the entity type of its main resource's
                    // class, not under a type of its own.
                    genericClass = getGenericTypeArgument(apiResource.getMainResource().getClass());
                    apiTreeNode = createApiTreeNode(name, apiResource);
                    apiResource.setName(name);
                } else {
                    throw new IllegalArgumentException("Class " + apiResourceClass.getName()
                            + " does not implement SimpleApiResource<?> or CompoundApiResource");
                }
                // Resources for the same entity type collect in one list under that key.
                apiMap.add(genericClass, apiTreeNode);
            } catch (InstantiationException | IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
                throw new RuntimeException(e);
            }
        } else {
            throw new IllegalArgumentException("Class '" + apiResourceClass.getName() + "' is not annotated with @" + ApiNode.class.getSimpleName());
        }
    }

    private ApiTreeNode createApiTreeNode(String name, SimpleApiResource<?> apiResource) throws IllegalAccessException {
        return new SimpleResourceApiTreeNode<>(name, apiResource);

    }

    private ApiTreeNode createApiTreeNode(String name, CompoundApiResource apiResource) throws IllegalAccessException {
        return new CompoundResourceApiTreeNode(name, apiResource);
    }


    /**
     * Only the direct superclass is read, so the class must extend AbstractApiResource itself with
     * a class as the type argument; for example, extending AbstractApiResource<Customer> yields
     * Customer. A class that extends it through an intermediate class ends in
     * IllegalStateException.
     */
    private Class<?> getGenericTypeArgument(Class<?> clazz) {
        Type superClass = clazz.getGenericSuperclass();
        if (superClass instanceof ParameterizedType parameterizedType
                && AbstractApiResource.class.equals(parameterizedType.getRawType())) {
            return (Class<?>) parameterizedType.getActualTypeArguments()[0];
        }
        throw new IllegalStateException("Could not find generic type argument for " + clazz);
    }

}
