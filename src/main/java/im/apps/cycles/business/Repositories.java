package im.apps.cycles.business;

import im.apps.cycles.data.Project;
import im.common.Ensure;
import im.common.ProgramError;
import im.common.git.Git;
import im.common.io.Filename;

public class Repositories{
    private final Filename _localRepositoryRoot;

    public static Repositories create(Filename localRepositoryRoot){
        return new Repositories(localRepositoryRoot);
    }

    private Repositories(Filename localRepositoryRoot){
        _localRepositoryRoot = localRepositoryRoot.ensureDirectory();
    }

    private Git createNew(Filename localRepositoryDir, String fetchUrl, String pushUrl){
        throw ProgramError.notImplementedYet();
    }

    private Git getExisting(Filename localRepositoryDir, String fetchUrl, String pushUrl){
        Git git = Git.open(localRepositoryDir.ensureDirectory());
        git.assertConfig("branch.master.remote", "origin");
        git.assertConfig("branch.master.merge", "refs/heads/master");
        git.assertConfig("remote.origin.fetch", "+refs/heads/*:refs/remotes/origin/*");
        git.assertConfig("remote.origin.url", fetchUrl);
        git.assertConfig("remote.origin.pushurl", pushUrl);
        return git;
    }

    public Git getOrCreate(Project project){
        Ensure.notNull("project.id", project.id);
        Ensure.notNull("project.trunk", project.trunk);
        Ensure.notNull("project.trunk.remoteRepository", project.trunk.remoteRepository);
        Ensure.notNull("project.trunk.remoteRepository.fetchUrl", project.trunk.remoteRepository.fetchUrl);
        Ensure.notNull("project.trunk.remoteRepository.pushUrl", project.trunk.remoteRepository.pushUrl);
        return
                getOrCreate(
                        project.id,
                        project.trunk.remoteRepository.fetchUrl,
                        project.trunk.remoteRepository.pushUrl,
                        project.localRepository(_localRepositoryRoot)
                );
    }

    public Git getOrCreate(String subdirName, String remoteUrl){
        return getOrCreate(subdirName, remoteUrl, remoteUrl, _localRepositoryRoot.slash(subdirName));
    }

    public Git getOrCreate(String subdirName, String fetchUrl, String pushUrl, Filename localRepositoryDir){
        if(localRepositoryDir.exists())
            return getExisting(localRepositoryDir, fetchUrl, pushUrl);
        return createNew(localRepositoryDir, fetchUrl, pushUrl);
    }
}
