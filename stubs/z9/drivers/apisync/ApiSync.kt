// Stand-in for the access-control server (host): the pieces its API-sync drivers share.
package z9.drivers.apisync

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import z9.drivers.sync.SyncStateElement
import z9.drivers.sync.SyncUpdateSpec
import z9.om.sync.SyncObjType
import z9.util.Logging

/** One object to sync to a door: an update when [obj] is set, else a delete of the tracked element. */
class ApiSyncTaskElement(
    val syncObjType: SyncObjType,
    val objUnid: Int,
    val obj: Any?,
    val syncStateElement: SyncStateElement,
    val syncUpdateSpec: SyncUpdateSpec?,
) {
    var apiUpdate: Any? = null
    var apiDelete: Any? = null
}

/** Keeps each door's comm state as the drivers report it. */
class DriverManagedStateDistributor {
    /** Door unid to online (true) or offline (false). */
    val online = ConcurrentHashMap<Int, Boolean>()
}

class UnusedApiSyncSelectiveDeleteIterator

class UnusedApiSyncPollEvtsIterator

/** Runs tasks on [threadCount] threads; tasks with the same key run one after another, in order. */
class DriverExecutor(val threadCount: Int) {
    private val lanes: List<ExecutorService> =
        List(threadCount) { Executors.newSingleThreadExecutor { task -> Thread(task).apply { isDaemon = true } } }
    private val pending = AtomicInteger()

    fun submit(
        key: Any?,
        task: Runnable,
    ) {
        pending.incrementAndGet()
        lanes[Math.floorMod(key.hashCode(), threadCount)].execute {
            try {
                task.run()
            } catch (ex: Exception) {
                logger.error("task failed: $ex", ex)
            } finally {
                pending.decrementAndGet()
            }
        }
    }

    /** Returns once every submitted task, and every task those submitted, has run. */
    fun awaitIdle() {
        while (pending.get() > 0) Thread.sleep(10)
    }

    companion object {
        private val logger = Logging.getLogger(DriverExecutor::class.java)
    }
}
