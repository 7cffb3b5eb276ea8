/*
 * Maps projects to local git clones under one root directory. An existing directory is opened and
 * its config is asserted to track master from origin with the expected fetch and push URLs. A
 * missing one is cloned from the fetch URL and given the push URL. The test clones a pushed
 * temporary repository and then opens it again through the existing-directory path.
 */
package im.apps.cycles.business;

import im.apps.cycles.data.Project;
import im.common.Ensure;
import im.common.git.Git;
import im.common.io.Filename;
import im.common.testing.TemporaryDirectory;
import im.common.testing.TestBase;

import org.junit.Test;

public class Repositories{
    private final Filename _localRepositoryRoot;

    public static Repositories create(Filename localRepositoryRoot){
        return new Repositories(localRepositoryRoot);
    }

    private Repositories(Filename localRepositoryRoot){
        _localRepositoryRoot = localRepositoryRoot.ensureDirectory();
    }

    private Git createNew(Filename localRepositoryDir, String fetchUrl, String pushUrl){
        Git git = Git.clone(fetchUrl, localRepositoryDir);
        // The push URL is set after cloning so that a later getExisting on this directory passes
        // its pushurl assertion.
        git.setConfig("remote.origin.pushurl", pushUrl);
        return git;
    }

    private Git getExisting(Filename localRepositoryDir, String fetchUrl, String pushUrl){
        // Each assertConfig requires the stored value to match, so a clone whose URLs or master
        // tracking differ from these values is rejected.
        Git git = Git.open(localRepositoryDir.ensureDirectory());
        git.assertConfig("branch.master.remote", "origin");
        git.assertConfig("branch.master.merge", "refs/heads/master");
        git.assertConfig("remote.origin.fetch", "+refs/heads/*:refs/remotes/origin/*");
        git.assertConfig("remote.origin.url", fetchUrl);
        git.assertConfig("remote.origin.pushurl", pushUrl);
        return git;
    }

    public Git getOrCreate(Project project){
        // The whole chain is checked before any disk or git work, and each failure names the
        // missing part.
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
        // One URL serves as both fetch and push URL, and the clone lives at root/subdirName.
        return getOrCreate(subdirName, remoteUrl, remoteUrl, _localRepositoryRoot.slash(subdirName));
    }

    public Git getOrCreate(String subdirName, String fetchUrl, String pushUrl, Filename localRepositoryDir){
        // Only whether the directory exists picks between opening and cloning.
        if(localRepositoryDir.exists())
            return getExisting(localRepositoryDir, fetchUrl, pushUrl);
        return createNew(localRepositoryDir, fetchUrl, pushUrl);
    }

    public static class Tests extends TestBase{
        @Test
        public void testNewRepositoryIsClonedThenAccepted(){
            TemporaryDirectory directory = tempDir();
            Git.Testing.pushed(directory, "build.sh", "echo hi\n");
            String url = directory.slash("remote").asUrlString();
            Repositories repositories = Repositories.create(directory.slash("local"));

            Git clone = repositories.getOrCreate("project", url);

            assertTrue("cloned file", clone.root().slash("build.sh").isFile());
            // The second call finds the directory and goes through getExisting, so the config
            // createNew left must pass every assertion.
            assertEquals("master", repositories.getOrCreate("project", url).currentBranch());
        }
    }
}
