/*
 * Collects the inputs for a compress command and builds a CompressOperation from them. init copies
 * the file list, looks up the parent folder of the first file through the FileSource, and picks a
 * default result name. setResultName can replace that name before createTask reads it through
 * getResultName. init marks the command FILLED even when the lookup throws, leaving parentName and
 * resultName unset.
 */
package com.velvatra.esfile.fileexplorer.task;

import com.velvatra.esfile.fileexplorer.remote.FileItem;
import com.velvatra.esfile.fileexplorer.remote.FileSource;
import com.velvatra.esfile.fileexplorer.remote.PathUtils;
import com.velvatra.esfile.fileexplorer.errors.FileSystemException;

import java.util.ArrayList;
import java.util.List;

/**
 * 创建压缩操作的command
 */
public class FileTaskBuilder extends Command {
    private FileSource target;
    private List<FileItem> files; //文件列表
    private String parentName; //父级目录名
    private String resultName; //结果名

    @Override
    public FileOperation createTask() {
        // Reads the name through getResultName, so a name given to setResultName after init is the
        // one used.
        return new CompressOperation(this.getCallback(), this.target, this.files, this.parentName, this.getResultName());
    }

    public void init(FileSource target, List<FileItem> files, Command.Callback callback) {
        this.setCallback(callback);
        this.target = target;
        // Copied, so changes to the caller's list after init don't reach the task.
        this.files = new ArrayList<>(files);
        // An empty list skips the lookup, and parentName and resultName stay null.
        if (this.files.size() > 0) {
            try {
                FileItem firstMember = this.files.get(0);
                // Parent of the first file stands for all; a null parent leaves both names null
                // for several files.
                FileItem parent = target.getFile(firstMember.getParentPath());
                if (parent != null) {
                    this.parentName = parent.getName();
                }
                // more than one member
                if (this.files.size() > 1) {
                    if (parent != null) {
                        // When the parent's name equals the root path, the first file's name is
                        // used instead of the parent's.
                        if (this.parentName.equals(target.getRootPath())) {
                            this.resultName = this.getDisplayName(firstMember);
                        } else {
                            this.resultName = this.getDisplayName(parent);
                        }
                    }
                } else if (this.files.size() == 1) {
                    this.resultName = this.getDisplayName(firstMember);
                }
            } catch (FileSystemException e) {
                e.printStackTrace();
            }
        }
        this.setState(Command.FillState.FILLED);
    }


    public String getResultName() {
        return resultName;
    }

    /**
     * 获取展示名称
     *
     * @param item item
     * @return 展示名称
     */
    public String getDisplayName(FileItem item) {
        // Folders keep their full name; files go through PathUtils.stripExtension.
        if (item.isDirectory()) {
            return item.getName();
        }
        return PathUtils.stripExtension(item.getName());
    }

    /**
     * 设置新名称
     *
     * @param name name
     */
    public void setResultName(String name) {
        this.resultName = name;
    }


    public static FileTaskBuilder create() {
        return new FileTaskBuilder();
    }
}
