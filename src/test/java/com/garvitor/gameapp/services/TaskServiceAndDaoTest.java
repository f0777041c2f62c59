/*
 * Boots a Spring context with an in-memory H2 database, Hibernate JPA, a transaction template, a
 * PlayerDao and a TaskService with small pools. It then tests the three kinds of task and the
 * DAO's basic operations. Simple tasks are checked for run order, transaction tasks for committing
 * their writes, and reliable tasks for retry delays, attempt limits and the failure callback. One
 * context is built for the class and shared by every test, so rows written by one test stay
 * visible to the others; for that reason the tests use distinct ids.
 */
package com.garvitor.gameapp.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.garvitor.dao.AbstractDao;
import com.garvitor.gameapp.common.Identifiable;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.persistence.Entity;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Id;
import javax.sql.DataSource;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.orm.jpa.JpaTransactionManager;
import org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean;
import org.springframework.orm.jpa.vendor.HibernateJpaVendorAdapter;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * TaskService and a DAO in a Spring context as a game wires them: H2, Hibernate, JPA transactions.
 */
public class TaskServiceAndDaoTest {

    /**
     * A minimal entity found by package scanning; its id is assigned by hand because there is no
     * generated value.
     */
    @Entity(name = "Player")
    public static class Player implements Identifiable<Long> {
        @Id
        public Long id;
        public String name;

        public Long getId() {
            return id;
        }
    }

    /**
     * Binds the generic DAO to Player through its class object.
     */
    public static class PlayerDao extends AbstractDao<Player> {
        public PlayerDao() {
            super(Player.class);
        }
    }

    @Configuration
    public static class Config {
        @Bean
        public DataSource dataSource() {
            // DB_CLOSE_DELAY=-1 keeps the in-memory database alive while no connection is open, so
            // rows survive between transactions.
            return new DriverManagerDataSource("jdbc:h2:mem:game;DB_CLOSE_DELAY=-1", "sa", "");
        }

        @Bean
        public LocalContainerEntityManagerFactoryBean entityManagerFactory(DataSource dataSource) {
            LocalContainerEntityManagerFactoryBean factory = new LocalContainerEntityManagerFactoryBean();
            factory.setDataSource(dataSource);
            // Scans this test's package, which picks up the nested Player entity.
            factory.setPackagesToScan(TaskServiceAndDaoTest.class.getPackage().getName());
            factory.setJpaVendorAdapter(new HibernateJpaVendorAdapter());
            // create-drop builds the schema from the entities at startup and drops it when the
            // context closes.
            factory.setJpaPropertyMap(Map.of("hibernate.hbm2ddl.auto", "create-drop"));
            return factory;
        }

        @Bean
        public JpaTransactionManager transactionManager(EntityManagerFactory entityManagerFactory) {
            return new JpaTransactionManager(entityManagerFactory);
        }

        @Bean
        public TransactionTemplate transactionTemplate(JpaTransactionManager transactionManager) {
            return new TransactionTemplate(transactionManager);
        }

        @Bean
        public PlayerDao playerDao() {
            return new PlayerDao();
        }

        /**
         * initMethod makes Spring call init only after this method returns, so the pool sizes
         * below are set by then.
         */
        @Bean(initMethod = "init")
        public TaskService taskService() {
            TaskService taskService = new TaskService();
            // With a single simple-task thread, the ordering test can expect tasks to run in queue
            // order.
            taskService.setSimpleTaskPoolSize(1);
            taskService.setTransactionTaskPoolSize(1);
            taskService.setReliableTaskPoolSize(2);
            return taskService;
        }
    }

    static AnnotationConfigApplicationContext context;
    static TaskService tasks;
    static PlayerDao dao;
    static TransactionTemplate tx;

    @BeforeClass
    public static void start() {
        // The context is created once for all tests; stop closes it, which also drops the schema.
        context = new AnnotationConfigApplicationContext(Config.class);
        tasks = context.getBean(TaskService.class);
        dao = context.getBean(PlayerDao.class);
        tx = context.getBean(TransactionTemplate.class);
    }

    @AfterClass
    public static void stop() {
        context.close();
    }

    /**
     * Builds a detached Player with an explicit id, since the entity does not generate one.
     */
    static Player player(long id, String name) {
        Player player = new Player();
        player.id = id;
        player.name = name;
        return player;
    }

    @Test
    public void simpleTasksRunInQueueOrder() throws Exception {
        List<Integer> ran = new CopyOnWriteArrayList<>();
        // The latch waits for all 20 tasks. The list must be thread-safe because a pool thread
        // writes to it while the test thread reads it.
        CountDownLatch done = new CountDownLatch(20);
        for (int i = 0; i < 20; i++) {
            int n = i;
            tasks.addSimpleTask(() -> {
                ran.add(n);
                done.countDown();
            });
        }
        assertTrue(done.await(5, TimeUnit.SECONDS));
        // Every index must hold its own number, so the tasks ran in exactly the order they were
        // added.
        for (int i = 0; i < 20; i++) {
            assertEquals(i, (int) ran.get(i));
        }
    }

    @Test
    public void transactionTaskCommits() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        // The callback runs inside the transaction task, and the add call itself must return true.
        assertTrue(tasks.addTransactionTask(status -> {
            dao.insert(player(100, "from task"));
            // The latch is released only after commit, so the later read in a new transaction can
            // see the row.
            TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
                public void afterCommit() {
                    done.countDown();
                }
            });
            return null;
        }));
        assertTrue(done.await(5, TimeUnit.SECONDS));
        // Reading through tx opens a separate transaction, which shows that the insert was
        // committed and not just flushed.
        assertEquals("from task", tx.execute(status -> dao.get(100L).name));
    }

    @Test
    public void reliableTaskRetriesThenSucceedsOrFails() throws Exception {
        // calls counts attempts and times records when each one began; the task reports success on
        // its third call.
        AtomicInteger calls = new AtomicInteger();
        List<Long> times = new CopyOnWriteArrayList<>();
        CountDownLatch succeeded = new CountDownLatch(1);
        tasks.addReliableTask(() -> {
            times.add(System.currentTimeMillis());
            boolean ok = calls.incrementAndGet() == 3;
            if (ok) {
                succeeded.countDown();
            }
            return ok;
        }, 3, 100, TimeUnit.MILLISECONDS, () -> calls.set(-100));
        assertTrue(succeeded.await(5, TimeUnit.SECONDS));
        // Consecutive attempts must be at least the 100 ms delay apart.
        assertTrue(times.get(1) - times.get(0) >= 100 && times.get(2) - times.get(1) >= 100);

        AtomicInteger attempts = new AtomicInteger();
        AtomicInteger failures = new AtomicInteger();
        CountDownLatch failed = new CountDownLatch(1);
        // An exception on the first attempt is counted as a failed attempt, and a second attempt
        // still follows.
        tasks.addReliableTask(() -> {
            if (attempts.incrementAndGet() == 1) {
                throw new IllegalStateException("first attempt fails");
            }
            return false;
        }, 2, 50, TimeUnit.MILLISECONDS, () -> {
            failures.incrementAndGet();
            failed.countDown();
        });
        assertTrue(failed.await(5, TimeUnit.SECONDS));
        // The pause gives any extra attempt or second failure callback time to show up before the
        // counts are checked.
        Thread.sleep(300);
        // The counts are two attempts for a limit of 2 and one failure callback. calls is still 3
        // because the successful task's failure callback never ran.
        assertEquals(2, attempts.get());
        assertEquals(1, failures.get());
        assertEquals(3, calls.get());
    }

    @Test
    public void daoOperations() {
        // Ids 1 to 3 are used only here; the transaction task test uses id 100.
        tx.executeWithoutResult(status -> {
            dao.insert(player(1, "Ann"));
            dao.insert(player(2, "Bob"));
            dao.insert(player(3, "Cid"));
        });
        Player detached = player(1, "Anna");
        // update returns a different instance from the detached one passed in, and the new name is
        // what gets stored.
        Player managed = tx.execute(status -> dao.update(detached));
        assertNotSame(detached, managed);
        assertEquals("Anna", tx.execute(status -> dao.get(1L).name));
        // Only ids below 10 are counted, because id 100 from the transaction test may be in the
        // shared database.
        assertEquals(3, tx.execute(status -> dao.getAllList().stream().filter(p -> p.id < 10).count()).intValue());
        // The entity is loaded and deleted within one transaction.
        tx.executeWithoutResult(status -> dao.delete(dao.get(2L)));
        assertNull(tx.execute(status -> dao.get(2L)));
        // deleteById returns the number of rows removed: 1 the first time, and 0 once the row is
        // gone.
        assertEquals(1, tx.execute(status -> dao.deleteById(3L)).intValue());
        assertEquals(0, tx.execute(status -> dao.deleteById(3L)).intValue());
        assertNull(tx.execute(status -> dao.get(3L)));
    }
}
