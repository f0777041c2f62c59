/*
 * A JPA base DAO bound to the entity class each subclass passes in. That class drives every
 * lookup: get filters find by type, deleteById finds the id attribute through the metamodel and
 * runs a bulk JPQL delete, and getAllList queries by simple class name. Insert and update go
 * straight to persist and merge on the injected EntityManager.
 */
package com.garvitor.dao;

import com.garvitor.gameapp.common.Identifiable;

import java.util.List;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.metamodel.EntityType;
import javax.persistence.metamodel.Metamodel;
import javax.persistence.metamodel.SingularAttribute;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractDao<T extends Identifiable> implements IDao<T> {
    private static final Logger logger = LoggerFactory.getLogger(AbstractDao.class);

    /**
     * The container injects this, and subclasses reach it through getEm.
     */
    @PersistenceContext
    protected EntityManager em;

    private final Class<? extends T> aClass;

    protected AbstractDao(Class<? extends T> aClass) {
        this.aClass = aClass;
    }

    protected EntityManager getEm() {
        return em;
    }

    public T get(Object id) {
        T result = getEm().find(aClass, id);
        if (result != null) {
            // A result of a different type is logged and returned as null, so callers see the same
            // null for a missing row and a mismatched type.
            if (aClass.isInstance(result)) {
                return result;
            } else {
                logger.warn("Can't cast requested by id [{}] [{}] to [{}]", id, result, aClass);
                return null;
            }
        } else {
            return null;
        }
    }

    public boolean delete(T entity) {
        // remove needs a managed entity. Any failure surfaces as an exception, so the return value
        // is true on every path that returns.
        getEm().remove(entity);
        return true;
    }

    @Override
    public int deleteById(Object id) {
        String idProperty = null;

        Metamodel metamodel = getEm().getMetamodel();

        EntityType entity = metamodel.entity(aClass);

        Set<SingularAttribute> singularAttributes = entity.getSingularAttributes();

        // find the name of the entity's id attribute
        for (SingularAttribute singularAttribute : singularAttributes) {
            if (singularAttribute.isId()) {
                idProperty = singularAttribute.getName();
                break;
            }
        }

        // Bulk JPQL deletes skip the persistence context and return the count of rows removed,
        // which is 0 when no row matches.
        return getEm().createQuery(String.format("delete %s e where e.%s = :id", entity.getName(), idProperty))
                .setParameter("id", id)
                .executeUpdate();
    }

    public List<T> getAllList() {
        // The simple class name matches the JPA default entity name when none is set explicitly.
        String domainName = aClass.getSimpleName();
        return getEm()
                .createQuery(String.format("select ent from %s ent", domainName))
                .getResultList();
    }

    public T insert(T entity) {
         getEm().persist(entity);
        return entity;
    }

    public T update(T entity) {
        // merge returns a managed copy and leaves the argument detached, so callers must use the
        // returned instance.
        T mergedEntity = getEm().merge(entity);
        getEm().persist(mergedEntity);
        return mergedEntity;
    }
}
