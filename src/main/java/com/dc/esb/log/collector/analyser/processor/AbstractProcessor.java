/*
 * Runs a parallel search over log files and merges what it finds. process pulls the table name out
 * of the conditions, builds five SearchTask workers, filters the files by the start and end dates,
 * deals them out round-robin and runs all tasks on one shared static pool. Each task calls the
 * subclass's per-file process, which appends matches to that task's own list. The lists are merged
 * into a set, so duplicates across tasks collapse. In local mode the set goes to storeData and the
 * stored size is returned; otherwise convertBytes turns the set into bytes.
 */
package com.dc.esb.log.collector.analyser.processor;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.util.concurrent.DirectlyRunExecutionHandler;
import com.dc.esb.log.collector.analyser.Processible;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class AbstractProcessor implements Processible {
	private static MyLog LOG = MyLogHelper.getFactory().getLog(AbstractProcessor.class);
	private static final int POOL_SIZE = 5;
	/**
	 * Chosen by setLocal and false by default, so process returns bytes unless local mode is
	 * switched on.
	 */
	private boolean isLocal = false;

	/**
	 * Set by subclasses through the constructor; neither flag is read in this class.
	 */
	protected boolean isContentOrder;
	protected boolean isFileOrder;

	public AbstractProcessor(boolean isContentOrder, boolean isFileOrder) {
		this.isContentOrder = isContentOrder;
		this.isFileOrder = isFileOrder;
	}

	/**
	 * Shared by every instance and subclass: five fixed threads, a fair bounded queue of 20000
	 * tasks, and DirectlyRunExecutionHandler for tasks the queue cannot take.
	 */
	private static ExecutorService executor =
            new ThreadPoolExecutor(POOL_SIZE, POOL_SIZE, 0L, TimeUnit.SECONDS,
                    new ArrayBlockingQueue<Runnable>(20000, true),
                    new ThreadFactory() {
                        // Each thread is named from the factory's class name plus a running
                        // counter, and all threads share one thread group.
                        String poolName = this.getClass().getName();
                        ThreadGroup tg = new ThreadGroup("pool-" + poolName);
                        int count = 0;

                        @Override
                        public Thread newThread(Runnable r) {
                            return new Thread(tg, r, "pool-" + poolName + count++);
                        }
                    }, new DirectlyRunExecutionHandler(0));

	@Override
	public Object process(List<File> files, Map conditions) {
		ArrayList tasks = new ArrayList();
		// The table name is removed rather than just read, so the map handed to the tasks no
		// longer carries it.
		String tableName= (String) conditions.remove("tablename");
		// Tasks are made before filtering, so addFileToTask always has POOL_SIZE tasks to deal
		// into, even when there are no files.
		createTask(tasks, conditions);
		List<File> fileList = fileFilter(files, conditions);
		addFileToTask(tasks, fileList);
		
		Set data = new HashSet();
		List<Future<Collection>> futures = null;
		try {
			// Blocks until every task finishes or an hour passes. Tasks still running then are
			// cancelled, their get throws, and the catch below makes process return -1.
			futures = executor.invokeAll(tasks, 3600, TimeUnit.SECONDS);
			if(isLocal){
				for (Future<Collection> future : futures) {
					data.addAll(future.get());
				}
				storeData(data,tableName);
				return getDataSize(tableName);
			}else{
				Set result = new HashSet();
				for (Future<Collection> future : futures) {
					result.addAll(future.get());
				}
				return convertBytes(result);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// This is also the result when any task failed to yield its list.
		return -1;
	}

    // Distributes the files round-robin over the tasks.
    private void addFileToTask(ArrayList<Callable> tasks, List<File> fileList) {
        // With 7 files and 5 tasks, task 0 gets files 0 and 5, task 1 gets files 1 and 6, and
        // tasks 2 to 4 get one file each.
        int index = 0;
			for (File file : fileList) {
				((SearchTask)tasks.get(index)).getFileList().add(file);
				index++;
				if (index == tasks.size()) {
					index = 0;
				}
			}
    }

    private void createTask(List<Callable> tasks, Map conditions) {
        for (int i = 0; i < POOL_SIZE; i++) {
			// Each task owns its file list and result list, but all tasks share the same
			// conditions map.
			SearchTask task = new SearchTask(new ArrayList<File>(), conditions);
			tasks.add(task);
		}
    }
	
	protected abstract byte[] convertBytes(Set contents);

	protected abstract void sort(Object[] array);

    protected abstract void process(File file, Map conditions, List result) throws Exception;
    
    protected abstract void storeData(Set data ,String tableName); 
    		
    protected abstract int getDataSize(String tableName); 

	/**
	 * Reads each readable file in its list through the outer process method. A failure on one file
	 * is logged and the task moves on to the next.
	 */
	class SearchTask implements Callable{
		private List<File> fileList;
		private Map conditions;
        private List result = new LinkedList();

		public SearchTask(List<File> files, Map conditions) {
			fileList = files;
			this.conditions = conditions;
		}

		public Object call() throws Exception {
			for (File file : fileList) {
				if (file.canRead()) {
					LOG.debug("Current anaylyze file is " + file.toString());
					try {
						process(file, conditions, result);
					} catch (Exception e) {
						LOG.error(e.getMessage(), e);
					}
				}
			}
			// The returned list holds every match from all of this task's files.
			return result;
		}
		public List<File> getFileList() {
			return fileList;
		}
	}

    /**
     * Keeps the files whose time span may overlap the requested window. Dates are
     * epoch-millisecond longs, and 0 or absent means no bound; with no bounds the input list
     * itself is returned. A file's start time comes from its name and its end time from
     * lastModified. Example: with a window of 100 to 200, a file created at 50 and modified at 250
     * fails both range checks but is kept by the last branch because it spans the whole window.
     */
    private List<File> fileFilter(List<File> files, Map conditions) {

        long beginTime = 0;
        long endTime = 0;
        Object beginTimeStr = conditions.get("startdate");
        if(null != beginTimeStr){
            beginTime = (long)beginTimeStr;
        }
        Object endStr = conditions.get("enddate");
        if(null != endStr){
            endTime = (long)endStr;
        }

        if (beginTime == 0 && endTime == 0) {
            return files;
        }
        List<File> list = new ArrayList<File>();
        for (File file : files) {
            long createTime = getFileCreateTime(file);
            long lastModifiedTime = file.lastModified();
            if (beginTime == 0) {
                // With only an end bound, just the start time from the name is compared, and the
                // comparison is strict.
                if (createTime < endTime) {
                    list.add(file);
                }
            } else if (endTime == 0) {
                // With only a start bound, a file is kept if it began after the start or was still
                // written at or after it.
                if (beginTime < createTime || lastModifiedTime >= beginTime) {
                    list.add(file);
                }
            } else if ((lastModifiedTime >= beginTime && lastModifiedTime <= endTime) ||
                    (createTime >= beginTime && createTime <= endTime)) {
                list.add(file);
            } else if (createTime <= beginTime && lastModifiedTime >= endTime) {
                list.add(file);
            }
        }
        return list;
    }

    // The creation time is the number between the first '[' and ']' of the file name.
    private long getFileCreateTime(File file) {
        // For a name like app[1500].log this yields 1500. With no brackets, or a non-numeric
        // value, the substring or parse throws; the error is logged and 0 is returned.
        long createTime = 0;
        String fileName = file.getName();
        int startIndex = fileName.indexOf("[");
        int endIndex = fileName.indexOf("]");
        try {
            String timeStr = fileName.substring(startIndex + 1, endIndex);
            createTime = Long.valueOf(timeStr);
        } catch (Exception e) {
            LOG.error("file name error ! [" + file + "]");
        }
        return createTime;
    }

    @Override
    public void setLocal(boolean flag) {
        this.isLocal = flag;
    }
    
}
