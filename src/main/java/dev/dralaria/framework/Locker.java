/*
 * Hands each value set to every listener. Each listener runs on a thread of its own and takes the
 * values in the order they were set.
 */
package dev.dralaria.framework;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Consumer;

public class Locker<V> {
	private List<BlockingQueue<V>> queues;

	public Locker() {
		this.queues = new CopyOnWriteArrayList<>();
	}

	public void setValue(V value) {
		for (BlockingQueue<V> queue : queues)
			queue.add(value);
	}

	public void listenAsync(Consumer<V> listener) {
		BlockingQueue<V> queue = new LinkedBlockingQueue<>();
		queues.add(queue);
		Thread thread = new Thread(() -> {
			try {
				while (true)
					listener.accept(queue.take());
			} catch (InterruptedException e) {
			}
		});
		thread.setDaemon(true);
		thread.start();
	}

}
